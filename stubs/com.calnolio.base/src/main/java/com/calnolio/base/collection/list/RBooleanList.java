/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** A boolean list, mutable or immutable. */
public interface RBooleanList {
}
