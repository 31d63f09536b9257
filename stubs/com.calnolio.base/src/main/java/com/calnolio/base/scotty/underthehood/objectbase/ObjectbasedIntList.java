/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.IntIterator;
import com.calnolio.base.collection.list.WIntList;

/** An int list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedIntList<THIS> extends ObjectbasedCollection<IntListChangeManager>, WIntList {
    int _size();

    int _get(int index);

    int[] _toArray();

    IntIterator _iterator();

    /** Replaces the whole content by the raw content of the other list. */
    void _reset(ObjectbasedIntList<THIS> from);

    void _inject(int value);

    void _inject(int[] values, int offset, int length);

    void _replaceAt(int index, int value);

    void _replaceAt(int index, int[] values, int offset, int length);

    void _trim();

    void _clear();

    void _sort();

    /** A new list that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedIntList<THIS> _clone(boolean withContent);
}
