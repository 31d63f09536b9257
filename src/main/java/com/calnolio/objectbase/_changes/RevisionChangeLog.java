/*
 * Keeps, per transaction Revision, the revision number set on a collection, in a synchronized
 * TreeMap created lazily. revisionAt returns the value recorded at or below a given Revision, or
 * the collection's own value when none applies. writeToDatabase moves one entry onto the
 * collection and removes it, and clear discards one.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedCollection;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
abstract class RevisionChangeLog<E extends ObjectbasedCollection<?>> implements PendingChanges<E> {

    /**
     * Null until the first putRevision; volatile, so readers see the map once it is created.
     */
    private volatile @Nullable NavigableMap<Revision, Integer> revisions;

    @Override
    public void writeToDatabase(@NotNull E collection, @NotNull Revision destRevision) {
        if (revisions != null) {
            Integer rev = revisions.remove(destRevision);
            if (rev != null) {
                collection._setRevision(rev);
            }
        }
    }

    @Override
    public void clear(@NotNull Revision source) {
        if (revisions != null) {
            revisions.remove(source);
        }
    }

    @Override
    public boolean isEmpty() {
        return revisions == null || revisions.isEmpty();
    }

    final int revisionAt(@NotNull Revision rev, @NotNull E collection) {
        // Example: with entries r2 → 10 and r6 → 11, a caller at r4 gets 10, a caller at r6 or
        // later gets 11, and a caller at r1 gets collection._revision().
        Map.Entry<Revision, Integer> revEntry = revisions == null ? null : revisions.floorEntry(rev);
        return revEntry != null ? revEntry.getValue() : collection._revision();
    }

    /**
     * The method monitor covers only lazy creation and the put; the map wrapper synchronizes its
     * own reads.
     */
    final synchronized void putRevision(@NotNull Revision rev, int revision) {
        if (revisions == null) {
            revisions = Collections.synchronizedNavigableMap(new TreeMap<>());
        }
        revisions.put(rev, revision);
    }
}
