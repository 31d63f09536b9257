/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.WCollection;

/**
 * A list-set the objectbase stores. Its content lives in an inner map, a separate collection
 * that gets its own (transient) oid.
 */
public interface ObjectbasedListSet<E> extends Objectbased {
    /** The inner map (element to Boolean.TRUE, in insertion order), typed as ObjectbaseTrojan.getInnerMap needs it. */
    WCollection<E> _innerMap();
}
