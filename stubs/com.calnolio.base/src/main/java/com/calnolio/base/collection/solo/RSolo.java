/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.solo;

/** A holder of one value; the target of solo bindings. */
public interface RSolo<T> {
}
