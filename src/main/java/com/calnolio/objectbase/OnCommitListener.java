/*
 * Adapts a consumer of change-event replications into a listener on change events. accept
 * replicates each incoming event and registers it, together with this listener, with the current
 * write transaction; fire hands a replication to the wrapped consumer.
 */
package com.calnolio.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.ChangeEventReplication;
import com.calnolio.base.collection.RCollection;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class OnCommitListener<
        SOURCE extends RCollection,
        CHANGE_EVENT extends ChangeEvent<SOURCE, REPLICATION>,
        REPLICATION extends ChangeEventReplication>
    implements Consumer<CHANGE_EVENT> {

  private final Consumer<REPLICATION> consumer;

  private OnCommitListener(final @NotNull Consumer<REPLICATION> consumer) {
    this.consumer = consumer;
  }

  /**
   * Returned as a plain Consumer so it can be passed wherever change-event listeners are accepted.
   */
  public static <
          SOURCE extends RCollection,
          CHANGE_EVENT extends ChangeEvent<SOURCE, REPLICATION>,
          REPLICATION extends ChangeEventReplication>
      Consumer<CHANGE_EVENT> of(final @NotNull Consumer<REPLICATION> consumer) {
    return new OnCommitListener<>(consumer);
  }

  public void fire(final @NotNull REPLICATION replication) {
    this.consumer.accept(replication);
  }

  @Override
  public void accept(final CHANGE_EVENT changeEvent) {
    // Must run inside a write transaction, since it asks WriteTxnImpl for the current one. The
    // event is replicated at once, and only the replication is registered, not the event itself.
    WriteTxnImpl.currentWriteTxn().registerChangeEvent(this, changeEvent.replicate());
  }
}
