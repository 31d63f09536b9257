/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.BooleanIterator;
import com.calnolio.base.collection.list.WBooleanList;

/** A boolean list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedBooleanList<THIS> extends ObjectbasedCollection<BooleanListChangeManager>, WBooleanList {
    int _size();

    boolean _get(int index);

    boolean[] _toArray();

    BooleanIterator _iterator();

    /** Replaces the whole content by the raw content of the other list. */
    void _reset(ObjectbasedBooleanList<THIS> from);

    void _inject(boolean value);

    void _inject(boolean[] values, int offset, int length);

    void _replaceAt(int index, boolean value);

    void _replaceAt(int index, boolean[] values, int offset, int length);

    void _trim();

    void _clear();

    /** A new list that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedBooleanList<THIS> _clone(boolean withContent);
}
