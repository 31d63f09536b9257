/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

/** A holder of one double. */
public interface RDouble extends RSolo<Double> {
    double get();
}
