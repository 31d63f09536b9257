/*
 * Extends the revision-number log with listener arrays for a collection, kept per revision.
 * Snapshots live in a synchronized TreeMap keyed by Revision, created lazily. getListeners takes
 * the snapshot at or below the caller's revision, or else the collection's own listeners.
 * writeToDatabase applies a revision's snapshot to the collection and removes it, and clear drops
 * it, each after the superclass has handled the revision number.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedCollection;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.Open;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Open
@EnhancedBySuperJava
class ListenersChangeLog<E extends ObjectbasedCollection<?>> extends RevisionChangeLog<E> {

    /**
     * Null until the first putListeners; volatile, so readers see the map once it is created.
     */
    private volatile @Nullable NavigableMap<Revision, ListenersSnapshot> listenerSnapshots;

    @Override
    public void writeToDatabase(@NotNull E collection, @NotNull Revision destRevision) {
        super.writeToDatabase(collection, destRevision);
        // The field only goes from null to a map, never back, so it stays non-null after this
        // check.
        if (listenerSnapshots != null) {
            ListenersSnapshot snapshot = listenerSnapshots.remove(destRevision);
            if (snapshot != null) {
                collection._setListeners(snapshot.listeners);
            }
        }
    }

    @Override
    public void clear(@NotNull Revision source) {
        super.clear(source);
        if (listenerSnapshots != null) {
            listenerSnapshots.remove(source);
        }
    }

    @Override
    public boolean isEmpty() {
        // Empty only when no listener snapshots and no revision entries remain.
        return (listenerSnapshots == null || listenerSnapshots.isEmpty()) && super.isEmpty();
    }

    final @NotNull Object @Nullable[] getListeners(@NotNull Revision rev, @NotNull ObjectbasedCollection<?> collection) {
        Map.Entry<Revision, ListenersSnapshot> listenerEntry = listenerSnapshots == null
                ? null : listenerSnapshots.floorEntry(rev);
        // A snapshot that holds a null array returns null here; the collection's listeners are
        // used only when no snapshot is found.
        return listenerEntry != null ? listenerEntry.getValue().listeners : collection._listeners();
    }

    /**
     * Synchronized so that two concurrent first calls do not each create a map and lose one of the
     * entries.
     */
    final synchronized void putListeners(@NotNull Revision rev, @NotNull Object @Nullable [] listeners) {
        if (listenerSnapshots == null) {
            listenerSnapshots = Collections.synchronizedNavigableMap(new TreeMap<>());
        }
        listenerSnapshots.put(rev, new ListenersSnapshot(listeners));
    }

    @EnhancedBySuperJava
    private static final class ListenersSnapshot {
        private final @NotNull Object @Nullable[] listeners;

        private ListenersSnapshot(@NotNull Object @Nullable[] listeners) {
            this.listeners = listeners;
        }
    }
}
