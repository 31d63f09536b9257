/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;

/** Routes the operations of an objectbased byte list to the per-revision changes of a transaction. */
public interface ByteListChangeManager extends ChangeManager<ObjectbasedByteList<WByteList>> {
    int size(ObjectbasedByteList<WByteList> l, Txn txn);

    byte get(ObjectbasedByteList<WByteList> l, int i, Txn txn);

    byte[] toArray(ObjectbasedByteList<WByteList> l, Txn txn);

    ByteIterator iterator(ObjectbasedByteList<WByteList> l, Txn txn);

    void inject(ObjectbasedByteList<WByteList> l, byte v, Txn txn);

    void inject(ObjectbasedByteList<WByteList> l, byte[] v, int off, int len, Txn txn);

    void replaceAt(ObjectbasedByteList<WByteList> l, int i, byte v, Txn txn);

    void replaceAt(ObjectbasedByteList<WByteList> l, int i, byte[] v, int off, int len, Txn txn);

    void trim(ObjectbasedByteList<WByteList> l, Txn txn);

    void clear(ObjectbasedByteList<WByteList> l, Txn txn);
}
