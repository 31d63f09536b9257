/*
 * Routes reads and writes on a persistent set made inside a transaction through a per-set change
 * log instead of the stored set. Reads (contains, size, iterator) look up the log by the set's
 * oid; they use the stored set when there is none, and otherwise ask the log for its view at the
 * transaction's revision. Writes first test that view, record an inject, extract or clear in the
 * log returned by getTxnChanges, and then report to the transaction via
 * checkLockAndRegisterChange. beamChangeBody serialises one revision's recorded changes, and
 * applyChangeBody replays them on a set in the same order.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterable;
import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.scotty.underthehood.objectbase.SetChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.DuplicateElementException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class PersistentSetChangeManager
		extends AbstractCollectionChangeManager<ObjectbasedSet<?, ?>, SetChangeManager, SetChanges>
		implements SetChangeManager {
	/**
	 * Serves both as the format version written for set change bodies and as the only version
	 * listed as supported when reading them.
	 */
	private static final int kindId = 2;

	@Override
	public <E> boolean presentAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		boolean anyChanges = false;

		for (E element : elements) {
			if (!contains(set, element, txn)) {
				anyChanges = true;
				SetChanges changes = getTxnChanges(set, txn);
				changes.recordInject(txn.getRevision(), set, element);
			}
		}

		if (anyChanges) {
			txn.checkLockAndRegisterChange(set, anyChanges);
		}
		return anyChanges;
	}

	@Override
	public <E> boolean presentReturningWasAbsent(ObjectbasedSet<?, E> set, E element, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);

		boolean alreadyContained = contains(set, element, txn);
		if (!alreadyContained) {
			SetChanges changes = getTxnChanges(set, txn);
			changes.recordInject(txn.getRevision(), set, element);
		}
		txn.checkLockAndRegisterChange(set, !alreadyContained);

		return !alreadyContained;
	}

	@Override
	public <E> void absentAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);

		for (E element : elements) {
			if (contains(set, element, txn)) {
				SetChanges changes = getTxnChanges(set, txn);
				changes.recordExtract(txn.getRevision(), set, element);

				txn.checkLockAndRegisterChange(set, true);
			}
		}
	}

	@Override
	public <E> boolean absentReturningWasPresent(ObjectbasedSet<?, E> set, E element, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		if (contains(set, element, txn)) {
			SetChanges changes = getTxnChanges(set, txn);
			changes.recordExtract(txn.getRevision(), set, element);
			txn.checkLockAndRegisterChange(set, true);
			return true;
		}

		return false;
	}

	@Override
	public <E> boolean contains(ObjectbasedSet<?, E> set, E element, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		// getChanges only looks the log up and never creates one, so a null result means there are
		// no pending changes and the stored set can answer directly.
		SetChanges changes = getChanges(ObjectbaseTrojan._getOid(set));

		return changes == null
			   ? set._contains(element)
			   : changes.containsIn(txn.getRevision(), set, element);
	}

	@Override
	public <E> int size(ObjectbasedSet<?, E> set, Txn currentTxn) {
		// Uses the same fallback as contains: the stored size with no log, otherwise the size as
		// seen at the transaction's revision.
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		SetChanges changes = getChanges(ObjectbaseTrojan._getOid(set));
		return changes == null
			   ? set._size()
			   : changes.sizeIn(txn.getRevision(), set);
	}

	@Override
	public <E> void clear(ObjectbasedSet<?, E> set, Txn currentTxn) {
		// An empty set returns early, so no log is fetched and no change is registered.
		if (size(set, currentTxn) == 0) {
			return;
		}

		AbstractTxn txn = ((AbstractTxn) currentTxn);

		int size = size(set, txn);
		if (size != 0) {
			SetChanges changes = getTxnChanges(set, txn);
			changes.recordClear(txn.getRevision(), set);
		}

		txn.checkLockAndRegisterChange(set, size != 0);
	}

	@Override
	public <E> void replace(ObjectbasedSet<?, E> set, E fromElement, E toElement, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		SetChanges changes = getTxnChanges(set, txn);

		if (!changes.containsIn(txn.getRevision(), set, fromElement)) {
			throw new NoSuchElementException("element " + fromElement + " was not in set");
		}
		if (changes.containsIn(txn.getRevision(), set, toElement)) {
			throw new DuplicateElementException("element '" + toElement + "' already present");
		}

		changes.recordExtract(txn.getRevision(), set, fromElement);
		changes.recordInject(txn.getRevision(), set, toElement);

		txn.checkLockAndRegisterChange(set, true);
	}

	@Override
	public <E> void replaceAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> fromElements,
							   ObjectIterable<? extends E> toElements, Txn currentTxn) {
		// Only the counts have to match. Elements are not paired: every fromElement is extracted
		// before any toElement is injected.
		if (toElements.size() != fromElements.size()) {
			throw new IllegalArgumentException("replaceAll() called with lists of different size");
		}
		// Empty input returns before a log is fetched or a change is registered.
		if (!fromElements.isPresent()) {
			return;
		}

		final AbstractTxn txn = ((AbstractTxn) currentTxn);
		SetChanges changes = getTxnChanges(set, txn);
		// Registered before anything is recorded, so an abort also clears what a rejected element
		// leaves recorded.
		txn.checkLockAndRegisterChange(set, true);

		fromElements.forEach(e -> {
			if (contains(set, e, txn)) {
				changes.recordExtract(txn.getRevision(), set, e);
			} else {
				throw new NoSuchElementException();
			}
		});

		toElements.forEach(e -> {
			if (!contains(set, e, txn)) {
				changes.recordInject(txn.getRevision(), set, e);
			} else {
				throw new DuplicateElementException("element '" + e + "' already present");
			}
		});
	}

	@Override
	public <E> void injectAll(ObjectbasedSet<?, E> set, ObjectIterable<? extends E> elements, Txn currentTxn) {
		if (!elements.isPresent()) {
			return;
		}

		final AbstractTxn txn = ((AbstractTxn) currentTxn);
		SetChanges changes = getTxnChanges(set, txn);
		txn.checkLockAndRegisterChange(set, true);

		elements.forEach(e -> {
			if (!contains(set, e, txn)) {
				changes.recordInject(txn.getRevision(), set, e);
			} else {
				throw new DuplicateElementException("element '" + e + "' already present");
			}
		});
	}

	@Override
	public <E> ObjectIterator<E> iterator(ObjectbasedSet<?, E> set, Txn currentTxn) {
		AbstractTxn txn = ((AbstractTxn) currentTxn);
		SetChanges changes = getChanges(ObjectbaseTrojan._getOid(set));

		return changes == null
			   ? set._iterator()
			   : changes.iteratorIn(txn.getRevision(), set);
	}

	// Written as: cleared flag, injected elements, extracted elements
	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	void beamChangeBody(@NotNull ObjectbasedSet<?, ?> parent, @NotNull Revision revision,
					  @NotNull WriteTxnImpl<?> txn, @NotNull ValueWriter writer,
					  @NotNull SetChanges changes) throws IOException {
		// The base class writes its part first. applyChangeBody reads in the same order, so the two
		// methods must stay in step.
		super.beamChangeBody(parent, revision, txn, writer, changes);
		// The cleared flag goes first, so on replay the clear happens before that revision's
		// injects and extracts.
		writer.writeBoolean(changes.wasCleared(revision));
		{
			RSet injectedIn = changes.injectedIn(revision);
			// Each element group is prefixed with its count, so an empty group is written as a
			// single zero.
			writer.writeInt(injectedIn.size());
			for (Object element : injectedIn) {
				writer.writeAny(element);
			}
		}
		{
			RSet extractedIn = changes.extractedIn(revision);
			writer.writeInt(extractedIn.size());
			for (Object element : extractedIn) {
				writer.writeAny(element);
			}
		}
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	void applyChangeBody(int changeBodyVersion, @NotNull ObjectbasedSet<?, ?> owner, @NotNull ValueReader reader,
					 @NotNull WriteTxnImpl<?> txn) throws IOException {
		// Reads fields in exactly the order beamChangeBody writes them. changeBodyVersion is only
		// passed on to the base class.
		super.applyChangeBody(changeBodyVersion, owner, reader, txn);
		final boolean wasCleared = reader.readBoolean();
		if (wasCleared) {
			// Clears through this manager's clear, so the clear is recorded against the given
			// transaction rather than written straight to stored data.
			clear(owner, txn);
		}

		// Elements are replayed through the set's own present and extract operations, in the order
		// they were written, after any clear.
		int injectedCount = reader.readInt();
		for (int i = 0; i < injectedCount; i++) {
			((ObjectbasedSet) owner).present(reader.readAny());
		}

		int extractedCount = reader.readInt();
		for (int i = 0; i < extractedCount; i++) {
			((ObjectbasedSet) owner).extract(reader.readAny());
		}
	}

	@Override
	int getFormatVersion() {
		return kindId;
	}

	@Override
	@NotNull
	ISet<Integer> supportedVersions() {
		return ISet.of(kindId);
	}

	@Override
	@NotNull
	SetChanges createChanges() {
		// Each set's change log is a RevisionSetChanges, which supplies the revision-aware views
		// this manager reads.
		return new RevisionSetChanges();
	}

}
