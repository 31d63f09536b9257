/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

/** A holder of one boolean. */
public interface RBoolean extends RSolo<Boolean> {
    boolean get();
}
