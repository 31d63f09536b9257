/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.BooleanIterator;
import com.calnolio.base.collection.list.WBooleanList;

/** Routes the operations of an objectbased boolean list to the per-revision changes of a transaction. */
public interface BooleanListChangeManager extends ChangeManager<ObjectbasedBooleanList<WBooleanList>> {
    int size(ObjectbasedBooleanList<WBooleanList> l, Txn txn);

    boolean get(ObjectbasedBooleanList<WBooleanList> l, int i, Txn txn);

    boolean[] toArray(ObjectbasedBooleanList<WBooleanList> l, Txn txn);

    BooleanIterator iterator(ObjectbasedBooleanList<WBooleanList> l, Txn txn);

    void inject(ObjectbasedBooleanList<WBooleanList> l, boolean v, Txn txn);

    void inject(ObjectbasedBooleanList<WBooleanList> l, boolean[] v, int off, int len, Txn txn);

    void replaceAt(ObjectbasedBooleanList<WBooleanList> l, int i, boolean v, Txn txn);

    void replaceAt(ObjectbasedBooleanList<WBooleanList> l, int i, boolean[] v, int off, int len, Txn txn);

    void trim(ObjectbasedBooleanList<WBooleanList> l, Txn txn);

    void clear(ObjectbasedBooleanList<WBooleanList> l, Txn txn);
}
