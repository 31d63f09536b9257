/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;

/** Routes the operations of an objectbased long list to the per-revision changes of a transaction. */
public interface LongListChangeManager extends ChangeManager<ObjectbasedLongList<WLongList>> {
    int size(ObjectbasedLongList<WLongList> l, Txn txn);

    long get(ObjectbasedLongList<WLongList> l, int i, Txn txn);

    long[] toArray(ObjectbasedLongList<WLongList> l, Txn txn);

    LongIterator iterator(ObjectbasedLongList<WLongList> l, Txn txn);

    void inject(ObjectbasedLongList<WLongList> l, long v, Txn txn);

    void inject(ObjectbasedLongList<WLongList> l, long[] v, int off, int len, Txn txn);

    void replaceAt(ObjectbasedLongList<WLongList> l, int i, long v, Txn txn);

    void replaceAt(ObjectbasedLongList<WLongList> l, int i, long[] v, int off, int len, Txn txn);

    void trim(ObjectbasedLongList<WLongList> l, Txn txn);

    void clear(ObjectbasedLongList<WLongList> l, Txn txn);

    void sort(ObjectbasedLongList<WLongList> l, Txn txn);
}
