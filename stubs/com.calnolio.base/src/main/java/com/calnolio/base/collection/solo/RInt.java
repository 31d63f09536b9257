/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

/** A holder of one int. */
public interface RInt extends RSolo<Integer> {
    int get();
}
