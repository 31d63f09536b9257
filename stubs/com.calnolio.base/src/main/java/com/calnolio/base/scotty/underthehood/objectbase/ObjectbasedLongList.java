/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;

/** A long list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedLongList<THIS> extends ObjectbasedCollection<LongListChangeManager>, WLongList {
    int _size();

    long _get(int index);

    long[] _toArray();

    LongIterator _iterator();

    /** Replaces the whole content by the raw content of the other list. */
    void _reset(ObjectbasedLongList<THIS> from);

    void _inject(long value);

    void _inject(long[] values, int offset, int length);

    void _replaceAt(int index, long value);

    void _replaceAt(int index, long[] values, int offset, int length);

    void _trim();

    void _clear();

    void _sort();

    /** A new list that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedLongList<THIS> _clone(boolean withContent);
}
