/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Read view of a byte list. */
public interface RByteList {
    /** A copy of the values. */
    byte[] toArray();
}
