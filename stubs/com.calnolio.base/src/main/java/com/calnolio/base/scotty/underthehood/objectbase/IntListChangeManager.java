/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.IntIterator;
import com.calnolio.base.collection.list.WIntList;

/** Routes the operations of an objectbased int list to the per-revision changes of a transaction. */
public interface IntListChangeManager extends ChangeManager<ObjectbasedIntList<WIntList>> {
    int size(ObjectbasedIntList<WIntList> l, Txn txn);

    int get(ObjectbasedIntList<WIntList> l, int i, Txn txn);

    int[] toArray(ObjectbasedIntList<WIntList> l, Txn txn);

    IntIterator iterator(ObjectbasedIntList<WIntList> l, Txn txn);

    void inject(ObjectbasedIntList<WIntList> l, int v, Txn txn);

    void inject(ObjectbasedIntList<WIntList> l, int[] v, int off, int len, Txn txn);

    void replaceAt(ObjectbasedIntList<WIntList> l, int i, int v, Txn txn);

    void replaceAt(ObjectbasedIntList<WIntList> l, int i, int[] v, int off, int len, Txn txn);

    void trim(ObjectbasedIntList<WIntList> l, Txn txn);

    void clear(ObjectbasedIntList<WIntList> l, Txn txn);

    void sort(ObjectbasedIntList<WIntList> l, Txn txn);
}
