package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.InvalidationListener;
import java.util.function.*;
public interface ChangeManager<COLL> {
  int revision(COLL collection, Txn txn);
  void setRevision(COLL collection, Txn txn, int revision);
  default Object[] listeners(COLL c, Txn txn) { throw new UnsupportedOperationException(); }
  default void injectChangedListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) { throw new UnsupportedOperationException(); }
  default void injectWillChangeListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractWillChangeListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractWillChangeListenerByPredicate(COLL c, Predicate<?> p, Txn txn) { throw new UnsupportedOperationException(); }
  default void injectInvalidationListener(COLL c, InvalidationListener l, Txn txn) { throw new UnsupportedOperationException(); }
  default void injectListenersChangedListener(COLL c, InvalidationListener l, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractInvalidationListener(COLL c, InvalidationListener l, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractChangedListener(COLL c, Consumer<? extends ChangeEvent<?, ?>> l, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractChangedListenerByPredicate(COLL c, Predicate<?> p, Txn txn) { throw new UnsupportedOperationException(); }
  default void extractListenersChangedListener(COLL c, InvalidationListener l, Txn txn) { throw new UnsupportedOperationException(); }
}
