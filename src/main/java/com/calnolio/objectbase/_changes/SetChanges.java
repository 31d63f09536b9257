/*
 * Keeps a set's pending changes per revision in three lazily created structures: injected
 * elements, extracted elements and revisions that cleared the set. recordInject and recordExtract
 * first hand the operation to the subclass's doInject or doExtract, then update these maps so that
 * an inject cancels a pending extract of the same element and the other way round. writeToDatabase
 * applies a revision's clear, injects and extracts to the stored set in that order and then
 * discards the revision, while clear drops the revision without applying it. Subclasses supply the
 * revision-aware views (containsIn, sizeIn, iteratorIn).
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ObjectIterator;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.RSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.collections.impl.map.mutable.ConcurrentHashMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public abstract class SetChanges extends ListenersChangeLog<ObjectbasedSet<?, ?>> {
	/**
	 * Null until the first inject is recorded. Each value is a clone of the owning set that holds
	 * the revision's net injected elements.
	 */
	@Nullable
	private volatile Map<Revision, ObjectbasedSet<?, Object>> injectedByRevision;
	@Nullable
	private volatile Map<Revision, ObjectbasedSet<?, Object>> extractedByRevision;
	/**
	 * Created on first use by markCleared as a synchronized HashSet.
	 */
	@Nullable
	private volatile Set<Revision> clearedRevisions;

	@Override
	public final void writeToDatabase(@NotNull ObjectbasedSet object, @NotNull Revision revision) {
		super.writeToDatabase(object, revision);
		applyChanges(object, revision);
		discardRevision(revision);
	}

	@Override
	public final void clear(@NotNull Revision revision) {
		super.clear(revision);
		forgetRevision(revision);
		discardRevision(revision);
	}

	@Override
	public final boolean isEmpty() {
		return (this.injectedByRevision == null || this.injectedByRevision.isEmpty()) &&
			   (this.extractedByRevision == null || this.extractedByRevision.isEmpty()) &&
			   (this.clearedRevisions == null || this.clearedRevisions.isEmpty()) &&
			   super.isEmpty();
	}

	/**
	 * Synchronized so that the subclass update and the map update for one element happen together.
	 * Example: extract x and then inject x in the same revision; the extract puts x in the
	 * extracted set, the inject removes it again, and neither map holds x.
	 */
	final synchronized void recordInject(@NotNull Revision revision, @NotNull ObjectbasedSet<?, ?> set, @NotNull Object element) {
		doInject(revision, element, set);
		cancelExtraction(revision, element, set);
	}

	final synchronized void recordExtract(@NotNull Revision revision, @NotNull ObjectbasedSet<?, ?> set, @NotNull Object element) {
		doExtract(revision, element, set);
		cancelInjection(revision, element, set);
	}

	/**
	 * markCleared removes any injects and extracts recorded earlier in the revision. Later ones
	 * are recorded on top of the cleared mark.
	 */
	final synchronized void recordClear(@NotNull Revision revision, @NotNull ObjectbasedSet set) {
		doClear(revision, set);
		markCleared(revision);
	}

	final boolean wasCleared(@NotNull Revision revision) {
		return this.clearedRevisions != null &&
			   this.clearedRevisions.contains(revision);
	}

	@NotNull
	final RSet<Object> injectedIn(@NotNull Revision revision) {
		// Returns an empty set rather than null when the revision has no injects, so callers such
		// as beamChangeBody can iterate without checking.
		RSet<Object> injected = this.injectedByRevision == null ? null : this.injectedByRevision.get(revision);
		return injected != null
			   ? injected
			   : ISet.of();
	}

	@NotNull
	final RSet<Object> extractedIn(@NotNull Revision revision) {
		RSet<Object> extracted = this.extractedByRevision == null ? null : this.extractedByRevision.get(revision);
		return extracted != null
			   ? extracted
			   : ISet.of();
	}

	abstract void doInject(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet<?, ?> set);

	abstract void doExtract(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet set);

	abstract void doClear(@NotNull Revision revision, @NotNull ObjectbasedSet set);

	abstract <E> boolean containsIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> set, @NotNull E element);

	@NotNull
	abstract <E> ObjectIterator<E> iteratorIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> set);

	abstract <E> int sizeIn(@NotNull Revision revision, @NotNull ObjectbasedSet<?, E> set);

	abstract void discardRevision(@NotNull Revision revision);

	// An injection first cancels a pending extraction of the same element in that revision
	private void cancelExtraction(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet<?, ?> set) {
		ObjectbasedSet<?, Object> extracted = this.extractedByRevision == null ? null : this.extractedByRevision.get(revision);
		if (extracted != null && extracted.contains(element)) {
			extracted.extract(element);
			// The emptied per-revision set is removed so that isEmpty and extractedIn see no entry
			// for the revision.
			if (extracted.isEmpty()) {
				this.extractedByRevision.remove(revision);
			}
		} else {
			injectedSetFor(revision, set).inject(element);
		}
	}

	// An extraction first cancels a pending injection of the same element in that revision
	private void cancelInjection(@NotNull Revision revision, @NotNull Object element, @NotNull ObjectbasedSet<?, ?> set) {
		ObjectbasedSet<?, Object> injected = this.injectedByRevision == null ? null : this.injectedByRevision.get(revision);
		if (injected != null && injected.contains(element)) {
			injected.extract(element);
			if (injected.isEmpty()) {
				this.injectedByRevision.remove(revision);
			}
		} else {
			extractedSetFor(revision, set).inject(element);
		}
	}

	private void markCleared(@NotNull Revision revision) {
		if (this.injectedByRevision != null) {
			this.injectedByRevision.remove(revision);
		}
		if (this.extractedByRevision != null) {
			this.extractedByRevision.remove(revision);
		}

		if (this.clearedRevisions == null) {
			this.clearedRevisions = Collections.synchronizedSet(new HashSet<>());
		}
		this.clearedRevisions.add(revision);
	}

	@NotNull
	private ObjectbasedSet<?, Object> injectedSetFor(@NotNull Revision revision, @NotNull ObjectbasedSet<?, ?> set) {
		ObjectbasedSet<?, Object> injected = null;
		if (this.injectedByRevision == null) {
			this.injectedByRevision = new ConcurrentHashMap<>(3);
		} else {
			injected = this.injectedByRevision.get(revision);
		}
		if (injected == null) {
			injected = (ObjectbasedSet<?, Object>) set._clone(false);
			this.injectedByRevision.put(revision, injected);
		}
		return injected;
	}

	@NotNull
	private ObjectbasedSet<?, Object> extractedSetFor(@NotNull Revision revision, @NotNull ObjectbasedSet<?, ?> set) {
		ObjectbasedSet<?, Object> extracted = null;
		if (this.extractedByRevision == null) {
			this.extractedByRevision = new ConcurrentHashMap<>(3);
		} else {
			extracted = this.extractedByRevision.get(revision);
		}
		if (extracted == null) {
			extracted = (ObjectbasedSet<?, Object>)set._clone(false);
			this.extractedByRevision.put(revision, extracted);
		}
		return extracted;
	}

	private void forgetRevision(@NotNull Revision revision) {
		if (this.injectedByRevision != null) {
			this.injectedByRevision.remove(revision);
		}
		if (this.extractedByRevision != null) {
			this.extractedByRevision.remove(revision);
		}
		if (this.clearedRevisions != null) {
			this.clearedRevisions.remove(revision);
		}
	}

	private void applyChanges(@NotNull ObjectbasedSet set, @NotNull Revision revision) {
		// remove both tests for the mark and consumes it. Clearing first keeps the revision's
		// injects: with stored {a, b} and a revision that cleared and then injected c, _clear
		// gives {} and _inject then gives {c}.
		boolean wasCleared = this.clearedRevisions != null && this.clearedRevisions.remove(revision);
		if (wasCleared) {
			set._clear();
		}
		{
			ObjectbasedSet<?, Object> injected = this.injectedByRevision == null ? null : this.injectedByRevision.remove(revision);
			if (injected != null) {
				for (Object injectedElement : injected) {
					set._inject(injectedElement);
				}
			}
		}
		{
			ObjectbasedSet<?, Object> extracted = this.extractedByRevision == null ? null : this.extractedByRevision.remove(revision);
			if (extracted != null) {
				for (Object extractedElement : extracted) {
					set._extract(extractedElement);
				}
			}
		}
	}
}
