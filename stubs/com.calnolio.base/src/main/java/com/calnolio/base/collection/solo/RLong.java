/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

/** A holder of one long. */
public interface RLong extends RSolo<Long> {
    long get();
}
