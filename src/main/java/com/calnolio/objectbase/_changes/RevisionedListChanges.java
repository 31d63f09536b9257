/*
 * Keeps uncommitted list edits per revision as a chain of deltas over a list, so each revision
 * reads its own view while the list itself changes only in writeToDatabase. Each ListDelta, kept
 * in a map sorted by revision, describes its revision's view in two parts: the view of the next
 * earlier delta (or the attached list), and its own elements, which replace positions start up to
 * currentEnd of that view. Edit methods first call changeFor and propagate, which copy the touched
 * range of the earlier view into the delta through RangeCopier. They then edit the delta's list at
 * offsets relative to start. Reads resolve an index, or build an iterator, by walking the deltas
 * from newest to oldest down to the attached list, and a read-write lock guards the map and the
 * deltas.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IIntListBuilder;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
final class RevisionedListChanges extends ListenersChangeLog<ObjectbasedList<?, ?>> {
    /**
     * One delta per revision, sorted by Revision so that headMap and floorEntry find the deltas a
     * revision builds on.
     */
    private final NavigableMap<Revision, ListDelta> changes = new TreeMap<>();
    /**
     * Read methods take readLock and every method that changes the map or a delta takes writeLock;
     * both come from the one ReentrantReadWriteLock made in the constructor.
     */
    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * Returned by indexOf when no element matches.
     */
    private static final int NOT_FOUND = -1;

    RevisionedListChanges() {
        final var readWriteLock = new ReentrantReadWriteLock();
        this.readLock = readWriteLock.readLock();
        this.writeLock = readWriteLock.writeLock();
    }

    @Override
    public void writeToDatabase(@NotNull ObjectbasedList<?, ?> objectbasedList, @NotNull Revision revision) {
        // The parent log is updated first, outside the write lock.
        super.writeToDatabase(objectbasedList, revision);
        writeLock.lock();
        try {
            // Removing the delta and applying it under one write lock keeps readers from seeing
            // the changed list while the delta still exists. If revision has no delta, the list
            // is left as is.
            var change = changes.remove(revision);
            if (change == null) return;
            // applyTo expects the list to hold the view this delta was built on, of originalSize
            // elements.
            change.applyTo(objectbasedList);
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public void clear(@NotNull Revision revision) {
        super.clear(revision);
        // Drops the revision's delta without applying it, so its edits are discarded.
        removeRevision(revision);
    }

    @Override
    public boolean isEmpty() {
        readLock.lock();
        try {
            // Empty only when no revision holds a delta and the parent log is empty as well.
            return changes.isEmpty() && super.isEmpty();
        } finally {
            readLock.unlock();
        }
    }

    <E> void reverse(@NotNull Revision revision, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            // Reverse, reorder, sort and removeIf act on the whole list, so snapshot first copies
            // the entire visible view into the delta and the operation runs on that copy.
            snapshot(revision, objectbasedList)._reverse();
        } finally {
            writeLock.unlock();
        }
    }

    <E> void reorder(@NotNull Revision revision, @NotNull ObjectbasedList<?, E> objectbasedList, @NotNull IIntList order) {
        writeLock.lock();
        try {
            snapshot(revision, objectbasedList)._order(order);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void sort(@NotNull Revision revision, @NotNull Comparator<? super E> comparator, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            snapshot(revision, objectbasedList)._sort(comparator);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void removeIf(@NotNull Revision revision, @NotNull Predicate<? super E> filter, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            // Matching elements are taken out of the delta's copy only; the attached list keeps
            // them until writeToDatabase applies the delta.
            snapshot(revision, objectbasedList)._extractIf(filter);
        } finally {
            writeLock.unlock();
        }
    }

    <E> int indexOf(final Revision revision, final E e, final ObjectbasedList<?, E> objectbasedList) {
        readLock.lock();
        try {
            // Linear scan over the revision's view: the first element equal to e gives its
            // position, with equals called on the list element rather than on e.
            int index = 0;
            final var iter = newIterator(revision, objectbasedList);
            while (iter.hasNext()) {
                if (iter.next().equals(e)) return index;
                index++;
            }
            return NOT_FOUND;
        } finally {
            readLock.unlock();
        }
    }

    <E> E[] toArray(final Revision revision, final Class<E> aClass, final ObjectbasedList<?, E> objectbasedList) {
        readLock.lock();
        try {
            @SuppressWarnings("unchecked")
            E[] array = (E[]) Array.newInstance(aClass, objectbasedList.size());
            int index = 0;
            final var iter = newIterator(revision, objectbasedList);
            while (iter.hasNext()) {
                array[index++] = iter.next();
            }
            return array;
        } finally {
            readLock.unlock();
        }
    }

    @NotNull
    <E> ObjectIterator<E> iterator(final @NotNull Revision revision, final @NotNull ObjectbasedList<?, E> objectbasedList) {
        readLock.lock();
        try {
            // Only the building of the iterator runs under the read lock; elements are read from
            // the delta lists and the attached list as next is called.
            return newIterator(revision, objectbasedList);
        } finally {
            readLock.unlock();
        }
    }

    <E> E get(final Revision revision, int index, final ObjectbasedList<?, E> objectbasedList) {
        readLock.lock();
        try {
            // Deltas up to and including revision, walked newest first; each step maps index from
            // one view to the view below it.
            final var applicableChanges = changes.headMap(revision, true);
            for (ListDelta listDelta : applicableChanges.descendingMap().values()) {
                // Before start both views agree, so index is kept as it is.
                if (index < listDelta.start) continue;
                final var backingList = listDelta.<E>list();
                if (index < listDelta.start + backingList._size())
                    return backingList._get(index - listDelta.start);
                // Past the delta's elements the index shifts into the old view: with start 1,
                // three elements and currentEnd 3, index 5 becomes 5 - 4 + 3 = 4.
                index -= listDelta.start + backingList._size();
                index += listDelta.currentEnd;
            }
            // With no delta left to consult, index now addresses the attached list.
            return objectbasedList._get(index);
        } finally {
            readLock.unlock();
        }
    }

    int size(final Revision revision, final ObjectbasedList<?, ?> objectbasedList) {
        readLock.lock();
        try {
            // The newest delta at or before revision already gives the whole size through
            // endIndex, so earlier deltas are not consulted.
            final var floor = changes.floorEntry(revision);
            if (floor == null) return objectbasedList._size();
            return floor.getValue().endIndex();
        } finally {
            readLock.unlock();
        }
    }

    <E> void move(@NotNull Revision revision, @NotNull ObjectbasedList<?, E> objectbasedList, int from, int to, int amount) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            // The touched range runs from the lower of from and to up to the higher plus amount:
            // from 5, to 2, amount 3 gives 2 and 8, so propagate copies indices 2 to 7 before
            // _move works on offsets relative to start.
            final var lowIndex = Math.min(from, to);
            final var highIndex = Math.max(from, to) + amount;
            change.propagate(changes, revision, lowIndex, highIndex - lowIndex, objectbasedList);
            change.list()._move(from - change.start, to - change.start, amount);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void injectAll(@NotNull Revision revision, int startIdx, @NotNull ObjectIterable<? extends E> elements, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            // A count of 0 only widens the delta until startIdx lies between start and start plus
            // its list size, so the offset given to _injectAllAt is valid.
            change.propagate(changes, revision, startIdx, 0, objectbasedList);
            change.list()._injectAllAt(startIdx - change.start, elements);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void resetList(@NotNull Revision revision, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            // Replacing every position of the earlier view with an empty list makes endIndex 0,
            // and applyTo later takes its start 0 and full currentEnd branch and clears the list.
            change.list()._clear();
            change.start = 0;
            change.currentEnd = change.originalSize;
        } finally {
            writeLock.unlock();
        }
    }

    <This extends RList<E>, E> void extractAll(@NotNull Revision revision, @NotNull IIntList indices, @NotNull ObjectbasedList<This, E> objectbasedList) {
        writeLock.lock();
        try {
            // indices are read as ascending: first and last bound the inclusive range propagate
            // copies, hence the plus one.
            assert indices.size() >= 2;
            final var change = changeFor(revision, objectbasedList);
            final var lowIndex = indices.first();
            final var highIndex = indices.last();
            change.propagate(changes, revision, lowIndex, highIndex - lowIndex + 1, objectbasedList);
            // Each index is shifted by start to address the delta's own list.
            change.list()._extractAllAt(IIntList.of(indices.map(i -> i - change.start)));
        } finally {
            writeLock.unlock();
        }
    }

    private void removeRevision(@NotNull Revision revision) {
        writeLock.lock();
        try {
            changes.remove(revision);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void injectAt(@NotNull Revision revision, int index, @NotNull E element, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            change.propagate(changes, revision, index, 0, objectbasedList);
            change.list()._injectAt(index - change.start, element);
        } finally {
            writeLock.unlock();
        }
    }

    <E> void replaceAt(@NotNull Revision revision, int index, @NotNull E replacement, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            // A count of 1 makes sure the element at index is held by the delta before it is
            // replaced; extractAt relies on the same step.
            change.propagate(changes, revision, index, 1, objectbasedList);
            change.list()._replaceAt(index - change.start, replacement);
        } finally {
            writeLock.unlock();
        }
    }

    @NotNull
    <E> E extractAt(@NotNull Revision revision, int index, @NotNull ObjectbasedList<?, E> objectbasedList) {
        writeLock.lock();
        try {
            final var change = changeFor(revision, objectbasedList);
            change.propagate(changes, revision, index, 1, objectbasedList);
            return change.<E>list()._extractAtReturningElement(index - change.start);
        } finally {
            writeLock.unlock();
        }
    }

    void writeChanges(final Revision revision, final ValueWriter out, @NotNull final ObjectbasedList<?, ?> attachedList) throws IOException {
        readLock.lock();
        try {
            // With no delta for revision, an equivalent one is written: originalSize is the
            // revision's size, start and currentEnd are 0 and there are no elements, so endIndex
            // equals that size and nothing is replaced.
            final var listDelta = Objects.requireNonNullElseGet(changes.get(revision),
                    () -> new ListDelta(size(revision, attachedList), 0, WList.of(), 0));
            listDelta.write(out);
        } finally {
            readLock.unlock();
        }
    }

    @NotNull
    private <E> ObjectIterator<E> newIterator(@NotNull Revision requestingRevision, @NotNull ObjectbasedList<?, E> objectbasedList) {
        // Deltas up to and including the requesting revision, oldest first, so the last one gives
        // the view's size and the builder can index them by position.
        final var applicableDeltas = new ArrayList<>(changes.headMap(requestingRevision, true).values());
        final int size;
        if (applicableDeltas.isEmpty())
            size = objectbasedList._size();
        else size = applicableDeltas.get(applicableDeltas.size() - 1).endIndex();
        return new DeltaIteratorBuilder<>(objectbasedList, applicableDeltas).iterate(size);
    }

    private ListDelta changeFor(@NotNull Revision revision, ObjectbasedList<?, ?> attachedList) {
        // The revision has no delta yet, so floorEntry finds a strictly earlier one; the new delta
        // builds on that view, or on the attached list when there is none, and starts empty at its
        // end with start, currentEnd and originalSize all equal to that size, changing nothing
        // until propagate widens it.
        return changes.computeIfAbsent(revision, rev -> {
            var floor = changes.floorEntry(revision);
            if (floor != null) return new ListDelta(floor.getValue().endIndex());
            return new ListDelta(attachedList._size());
        });
    }

    @NotNull
    private static <E> ObjectIterator<E> rangeIterator(final int sourceIndex, final int count, final ObjectbasedList<?, E> objectbasedList) {
        // Bounds are checked only by assertion; elements are read lazily through _get.
        assert sourceIndex >= 0 && count >= 0 && sourceIndex <= (objectbasedList._size() - count);
        return new ObjectIterator<E>() {
            private int position = sourceIndex;
            private final int end = sourceIndex + count;

            @Override
            public @NotNull E next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return objectbasedList._get(position++);
            }

            @Override
            public boolean hasNext() {
                return position < end;
            }
        };
    }

    @NotNull
    private static <E> ObjectIterator<E> emptyIterator() {
        return new ObjectIterator<E>() {
            @Override
            public @NotNull E next() {
                throw new NoSuchElementException();
            }

            @Override
            public boolean hasNext() {
                return false;
            }
        };
    }

    /**
     * Copies the whole visible list of the given revision into its delta and returns the delta's list.
     */
    @NotNull
    private <E> ObjectbasedList<?, E> snapshot(@NotNull Revision revision, @NotNull ObjectbasedList<?, E> objectbasedList) {
        final var change = changeFor(revision, objectbasedList);
        // Propagating over 0 to endIndex leaves start 0 and currentEnd equal to originalSize, so
        // the delta's list alone is the revision's view.
        change.propagate(changes, revision, 0, change.endIndex(), objectbasedList);
        return change.list();
    }

    /**
     * One revision's view relative to the view below it: indices before start are unchanged, the
     * elements list holds the new content from start, and the old view's positions from currentEnd
     * up to originalSize follow after it. The full constructor asserts that start and currentEnd
     * lie between 0 and originalSize.
     */
    @EnhancedBySuperJava
    static final class ListDelta {

        /**
         * Size of the view this delta builds on.
         */
        private final int originalSize;
        /**
         * First index the delta holds, the same in the old and new views.
         */
        private int start;
        @NotNull
        private final WList<Object> elements;
        /**
         * Exclusive end, in the old view, of the positions the elements list replaces.
         */
        private int currentEnd;

        /**
         * Empty delta at the end of a view of originalSize elements; its endIndex stays
         * originalSize.
         */
        private ListDelta(final int originalSize) {
            this.originalSize = originalSize;
            this.start = originalSize;
            this.elements = WList.of();
            this.currentEnd = originalSize;
        }

        ListDelta(final int originalSize, final int start, @NotNull final WList<Object> elements, final int currentEnd) {
            assert (originalSize >= 0);
            this.originalSize = originalSize;
            assert (start >= 0 && start <= originalSize);
            this.start = start;
            this.elements = elements;
            assert (currentEnd >= 0 && currentEnd <= originalSize);
            this.currentEnd = currentEnd;
        }

        static ListDelta read(final int objectHeader, final ValueReader in, int originalSize) throws IOException {
            // Two layouts: TYPE_ID_CHANGES matches write and carries its own originalSize, while
            // TYPE_ID_LIST takes originalSize from the caller and stores the element range as
            // start and an exclusive end.
            if (objectHeader == PersistentArrayListChangeManager.TYPE_ID_CHANGES) {
                final var originalSize0 = in.readInt();
                final var start0 = in.readInt();
                final var currentSize0 = in.readInt();
                final var elements0 = readElements(in, currentSize0);
                final var currentEnd0 = in.readInt();
                return new ListDelta(originalSize0, start0, elements0, currentEnd0);
            } else {
                assert objectHeader == PersistentArrayListChangeManager.TYPE_ID_LIST;
                final var start = in.readInt();
                final var elementsEnd = in.readInt();
                final var replacedCount = in.readInt();
                final var elements = readElements(in, elementsEnd - start);
                // A replaced count of -1 means the elements replace everything from start to the
                // end of the old view.
                final var currentEnd = replacedCount == -1 ? originalSize : (start + replacedCount);
                return new ListDelta(originalSize, start, elements, currentEnd);
            }
        }

        private static WList<Object> readElements(ValueReader in, int count) throws IOException {
            final var elements = WList.of();
            for (int i = 0; i < count; i++) {
                elements.inject(in.readAny());
            }
            return elements;
        }

        private void write(ValueWriter out) throws IOException {
            // Field order is originalSize, start, element count, the elements, then currentEnd,
            // the order the TYPE_ID_CHANGES branch of read expects.
            out.writeInt(originalSize);
            out.writeInt(start);
            final var list = this.<Object>list();
            final int size = list._size();
            out.writeInt(size);
            for (int i = 0; i < size; i++) {
                out.writeAny(list._get(i));
            }
            out.writeInt(currentEnd);
        }

        @NotNull
        private <E> ObjectbasedList<?, E> list() {
            //noinspection unchecked
            return (ObjectbasedList<?, E>) elements;
        }

        int endIndex() {
            // Kept prefix, plus held elements, plus the old elements after currentEnd:
            // originalSize 5, start 1, three elements and currentEnd 3 give 1 + 3 + 2 = 6.
            return start + list()._size() + (originalSize - currentEnd);
        }

        private void applyTo(final ObjectbasedList<?, ?> objectbasedList) {
            final var size = list()._size();
            // Replacing the whole old view is done with a single _clear.
            if (start == 0 && currentEnd == originalSize) {
                objectbasedList._clear();
            } else {
                // Removes old positions start up to currentEnd, with one removal for a single
                // position and otherwise a list of consecutive indices.
                var count = currentEnd - start;
                if (count > 0) {
                    final var startIdx = start;
                    if (count == 1)
                        objectbasedList._extractAt(startIdx);
                    else {
                        final var indices = IIntListBuilder.of();
                        var idx = startIdx;
                        while (count > 0) {
                            indices.inject(idx);
                            idx++;
                            count--;
                        }
                        objectbasedList._extractAllAt(indices.build());
                    }
                }
            }
            // Inserting at start after the removal leaves the list equal to this delta's view.
            if (size > 0) {
                objectbasedList._injectAllAt(start, elements);
            }
        }

        void replay(final ObjectbasedList<?, ?> attachedList, @NotNull PersistentArrayListChangeManager persistentArrayListChangeManager, @NotNull WriteTxnImpl<?> txn) {
            // Same steps as applyTo, but sent through the change manager within txn instead of
            // editing the list directly.
            final var size = list().size();
            if (start == 0 && currentEnd == originalSize) {
                persistentArrayListChangeManager.clear(attachedList, txn);
            } else {
                var count = currentEnd - start;
                if (count > 0) {
                    final var startIdx = start;
                    if (count == 1)
                        persistentArrayListChangeManager.extractReturningElement(attachedList, startIdx, txn);
                    else {
                        final var indices = IIntListBuilder.of();
                        var idx = startIdx;
                        while (count > 0) {
                            indices.inject(idx);
                            idx++;
                            count--;
                        }
                        persistentArrayListChangeManager.extractAllAt(attachedList, txn, indices.build());
                    }
                }
            }
            if (size > 0) {
                persistentArrayListChangeManager.injectAllAt((ObjectbasedList) attachedList, start, elements, txn);
            }
        }

        private void propagate(final NavigableMap<Revision, ListDelta> changes, @NotNull Revision currentRevision, final int startIdx, final int count, final ObjectbasedList<?, ?> attachedList) {
            // Copies come from the view below this revision, made of the deltas of strictly
            // earlier revisions plus the attached list, and go into this delta's own list.
            final var rangeCopier = new RangeCopier(attachedList, new ArrayList<>(changes.headMap(currentRevision, false).values()), this.<Object>list());
            if (list()._size() == 0 && start == currentEnd) {
                // empty delta: take over the requested range
                start = startIdx;
                // In an empty delta both views agree, so the range is copied from the same
                // indices.
                currentEnd = startIdx + count;
                rangeCopier.copyRange(startIdx, count, 0, changes.headMap(currentRevision, false).size() - 1);
            } else {
                // first copy the missing part from before current start.
                if (startIdx < start) {
                    // Indices before start agree between the views, so the gap from startIdx to
                    // start is copied to the front of the list.
                    rangeCopier.copyRange(startIdx, start - startIdx, 0, changes.headMap(currentRevision, false).size() - 1);
                    start = startIdx;
                }
                // now copy the missing part from after listDelta.end
                final var end = start + list()._size();
                // How far the requested range runs past the held elements; those positions map to
                // the old view from currentEnd on, so they are appended and currentEnd grows by
                // the same amount.
                final var addedToEnd = (startIdx + count) - end;
                if (addedToEnd > 0) {
                    rangeCopier.copyRange(currentEnd, addedToEnd, list()._size(), changes.headMap(currentRevision, false).size() - 1);
                    currentEnd += addedToEnd;
                }
            }
        }
    }

    /**
     * Copies a range of one view into target by inserting at dstIndex; deltaIndex picks the view
     * made by deltas 0 to deltaIndex, and -1 means the source list itself.
     */
    @EnhancedBySuperJava
    static final class RangeCopier {
        private final ObjectbasedList<?, Object> target;
        private final ObjectbasedList<?, ?> source;
        private final List<ListDelta> deltas;

        RangeCopier(@NotNull final ObjectbasedList<?, ?> source,
                    @NotNull final List<ListDelta> deltas,
                    @NotNull final ObjectbasedList<?, Object> target) {
            this.source = source;
            this.deltas = deltas;
            this.target = target;
        }

        void copyRange(int startIdx, int count, int dstIndex, int deltaIndex) {
            if (count <= 0) return;
            if (deltaIndex >= 0) {
                final var currentDelta = deltas.get(deltaIndex);
                // first add elements that occur before start of listDelta:
                if (startIdx < currentDelta.start) {
                    int copyBeforeStart = Math.min(count, currentDelta.start - startIdx);
                    // Before start the lower view has the same indices, so that part recurses one
                    // delta down.
                    copyRange(startIdx, copyBeforeStart, dstIndex, deltaIndex - 1);
                    dstIndex += copyBeforeStart;
                    count -= copyBeforeStart;
                    startIdx += copyBeforeStart;
                }
                final var copiedFromPrevious = currentDelta.list();
                final var size = copiedFromPrevious._size();
                if (startIdx < currentDelta.start + size) {
                    if (count > 0) {
                        // The part inside the held elements is copied directly from this delta's
                        // list.
                        final int startCopyIdx = startIdx - currentDelta.start;
                        final int copyFromCurrent = Math.min(count, size - startCopyIdx);
                        for (int i = 0; i < copyFromCurrent; i++) {
                            target._injectAt(dstIndex + i, copiedFromPrevious._get(startCopyIdx + i));
                        }
                        dstIndex += copyFromCurrent;
                        count -= copyFromCurrent;
                        startIdx += copyFromCurrent;
                    }
                }

                if (count > 0) {
                    // some more additions are necessary
                    assert startIdx >= currentDelta.start + size;
                    // Positions past the held elements map to the lower view from currentEnd on:
                    // with start 2, two elements and currentEnd 3, index 4 becomes 3.
                    final int startCopyIdx = startIdx - (currentDelta.start + size) + currentDelta.currentEnd;
                    copyRange(startCopyIdx, count, dstIndex, deltaIndex - 1);
                }
            } else {
                // last delta: use source list
                for (int i = 0; i < count; i++) {
                    target._injectAt(dstIndex + i, source._get(startIdx + i));
                }
            }
        }
    }

    /**
     * Splits the indices 0 to size of the newest view into runs, each read by a rangeIterator over
     * a delta's list or the attached list, and chains them in order.
     */
    @EnhancedBySuperJava
    static final class DeltaIteratorBuilder<E> {
        private final ObjectbasedList<?, E> list;
        private final List<ListDelta> deltas;

        DeltaIteratorBuilder(final ObjectbasedList<?, E> list, final List<ListDelta> deltas) {
            this.list = list;
            this.deltas = deltas;
        }

        @NotNull
        ObjectIterator<E> iterate(int size) {
            // Starts at the newest delta; an empty view gives emptyIterator and a single run is
            // returned as is.
            final var iteratorList = iteratorsFor(0, size, deltas.size() - 1);
            if (iteratorList.isEmpty()) {
                return emptyIterator();
            }
            if (iteratorList.size() == 1) return iteratorList.get(0);
            return new ObjectIterator<>() {
                private int index = 0;

                @Override
                public @NotNull E next() {
                    if (!hasNext()) {
                        throw new NoSuchElementException();
                    }
                    // next relies on hasNext having moved index to the first run with elements
                    // left.
                    return iteratorList.get(index).next();
                }

                @Override
                public boolean hasNext() {
                    // Exhausted runs are skipped here, so empty runs never end the iteration
                    // early.
                    while (true) {
                        if (index >= iteratorList.size()) return false;
                        if (iteratorList.get(index).hasNext()) break;
                        index++;
                    }
                    return true;
                }
            };
        }

        @NotNull
        private List<ObjectIterator<E>> iteratorsFor(final int startIdx, int count, final int deltaIdx) {
            // A zero count gives no run, which keeps empty ranges out of the result.
            if (count == 0) return List.of();
            assert count > 0;
            if (deltaIdx >= 0) {
                final var delta = deltas.get(deltaIdx);
                final var size = delta.list()._size();
                final List<ObjectIterator<E>> result = new ArrayList<>();
                int startIdx1 = startIdx;
                // Indices before start come unchanged from the lower view.
                if (startIdx1 < delta.start) {
                    int count1 = Math.min(delta.start - startIdx1, count);
                    result.addAll(iteratorsFor(startIdx1, count1, deltaIdx - 1));
                    startIdx1 += count1;
                    count -= count1;
                    assert count >= 0;
                    assert count == 0 || startIdx1 == delta.start;
                }
                if (size > 0) {
                    // elements held by this delta
                    if (count > 0) {
                        if (startIdx1 < delta.start + size) {
                            assert startIdx1 + count > delta.start;
                            int startInDelta1 = startIdx1 - delta.start;
                            int countInDelta = count;
                            // The run is clipped to the held elements; any rest follows after
                            // them.
                            if (startInDelta1 + countInDelta > size) {
                                countInDelta = size - startInDelta1;
                            }
                            assert countInDelta >= 0 && startInDelta1 + countInDelta <= size;
                            result.add(rangeIterator(startInDelta1, countInDelta, delta.list()));
                            startIdx1 += countInDelta;
                            count -= countInDelta;
                            assert count >= 0;
                            assert count == 0 || startIdx1 == delta.start + size;
                        }
                    }
                }
                if (count > 0) {
                    // copy elements that were not replaced
                    int removedCount = delta.originalSize - delta.currentEnd;
                    int countAfterEnd = startIdx1 - (delta.start + size);
                    assert countAfterEnd >= 0;
                    if (countAfterEnd + count > removedCount) {
                        count = removedCount - countAfterEnd;
                    }
                    assert (countAfterEnd + count) <= removedCount;
                    // Index currentEnd plus countAfterEnd in the lower view is the element at
                    // startIdx1 in this one.
                    result.addAll(iteratorsFor(delta.currentEnd + countAfterEnd, count, deltaIdx - 1));
                }
                return result;
            } else {
                // Below the oldest delta, indices address the attached list directly.
                return List.of(rangeIterator(startIdx, count, list));
            }
        }
    }
}
