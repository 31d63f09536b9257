/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.WCollection;

/** Access to the hidden oid of objectbased objects. */
public final class ObjectbaseTrojan {
    private ObjectbaseTrojan() {
    }

    /** The oid, or 0 for objects that are not objectbased (or not Objectbased at all). */
    public static int _getOid(Object objectbased) {
        return objectbased instanceof Objectbased o ? o._oid() : 0;
    }

    public static void _setOid(Object objectbased, int oid) {
        if (!(objectbased instanceof Objectbased o)) {
            throw new IllegalArgumentException((objectbased == null ? "null" : objectbased.getClass().getName()) + " can't carry an oid");
        }
        o._oid(oid);
    }

    /** The inner map of a list-set, which gets an oid of its own. */
    public static <T> WCollection<T> getInnerMap(ObjectbasedListSet<T> listSet) {
        return listSet._innerMap();
    }
}
