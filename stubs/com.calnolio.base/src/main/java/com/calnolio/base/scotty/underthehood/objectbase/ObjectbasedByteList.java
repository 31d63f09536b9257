/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;

/** A byte list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedByteList<THIS> extends ObjectbasedCollection<ByteListChangeManager>, WByteList {
    int _size();

    byte _get(int index);

    byte[] _toArray();

    ByteIterator _iterator();

    /** Replaces the whole content by the raw content of the other list. */
    void _reset(ObjectbasedByteList<THIS> from);

    void _inject(byte value);

    void _inject(byte[] values, int offset, int length);

    void _replaceAt(int index, byte value);

    void _replaceAt(int index, byte[] values, int offset, int length);

    void _trim();

    void _clear();

    /** A new list that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedByteList<THIS> _clone(boolean withContent);
}
