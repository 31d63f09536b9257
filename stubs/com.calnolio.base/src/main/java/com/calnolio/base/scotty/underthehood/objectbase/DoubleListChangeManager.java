/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;

/** Routes the operations of an objectbased double list to the per-revision changes of a transaction. */
public interface DoubleListChangeManager extends ChangeManager<ObjectbasedDoubleList<WDoubleList>> {
    int size(ObjectbasedDoubleList<WDoubleList> l, Txn txn);

    double get(ObjectbasedDoubleList<WDoubleList> l, int i, Txn txn);

    double[] toArray(ObjectbasedDoubleList<WDoubleList> l, Txn txn);

    DoubleIterator iterator(ObjectbasedDoubleList<WDoubleList> l, Txn txn);

    void inject(ObjectbasedDoubleList<WDoubleList> l, double v, Txn txn);

    void inject(ObjectbasedDoubleList<WDoubleList> l, double[] v, int off, int len, Txn txn);

    void replaceAt(ObjectbasedDoubleList<WDoubleList> l, int i, double v, Txn txn);

    void replaceAt(ObjectbasedDoubleList<WDoubleList> l, int i, double[] v, int off, int len, Txn txn);

    void trim(ObjectbasedDoubleList<WDoubleList> l, Txn txn);

    void clear(ObjectbasedDoubleList<WDoubleList> l, Txn txn);

    void sort(ObjectbasedDoubleList<WDoubleList> l, Txn txn);
}
