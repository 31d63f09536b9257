/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.set.WSet;

/** A set the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedSet<THIS, E> extends ObjectbasedCollection<SetChangeManager>, WSet<E> {
    /** A new set of the same kind that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedSet<THIS, E> _clone(boolean withContent);

    boolean _contains(E element);

    ObjectIterator<E> _iterator();

    int _size();

    void _clear();

    void _inject(E element);

    void _extract(E element);
}
