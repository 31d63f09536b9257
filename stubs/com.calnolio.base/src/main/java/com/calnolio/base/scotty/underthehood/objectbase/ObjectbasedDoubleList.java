/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;

/** A double list the objectbase stores; the underscore operations act on the committed content. */
public interface ObjectbasedDoubleList<THIS> extends ObjectbasedCollection<DoubleListChangeManager>, WDoubleList {
    int _size();

    double _get(int index);

    double[] _toArray();

    DoubleIterator _iterator();

    /** Replaces the whole content by the raw content of the other list. */
    void _reset(ObjectbasedDoubleList<THIS> from);

    void _inject(double value);

    void _inject(double[] values, int offset, int length);

    void _replaceAt(int index, double value);

    void _replaceAt(int index, double[] values, int offset, int length);

    void _trim();

    void _clear();

    void _sort();

    /** A new list that is not objectbased: empty, or with this content when withContent. */
    ObjectbasedDoubleList<THIS> _clone(boolean withContent);
}
