/*
 * Holds per-revision pending changes to a single-valued object: a value pair and a binding
 * manager, each kept in a revision-ordered synchronized map. valueAt and bindingManagerAt return
 * the change at the nearest revision at or below the one asked for, and fall back to the stored
 * object when there is none. writeToDatabase copies a revision's changes into the object and
 * removes them, and clear removes them without applying them.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class WSoloChanges extends ListenersChangeLog<ObjectbasedSolo<?, ?>> {
	private final NavigableMap<Revision, ValuePair> valueChanges = Collections.synchronizedNavigableMap(new TreeMap<>());
	private final NavigableMap<Revision, ObjectbasedBindingManager> bindingChanges = Collections.synchronizedNavigableMap(new TreeMap<>());

	@Override
	public void writeToDatabase(@NotNull ObjectbasedSolo object, @NotNull Revision revision) {
		super.writeToDatabase(object, revision);

		if (this.valueChanges.containsKey(revision)) {
			object._set(this.valueChanges.remove(revision).value);
		}
		// Tested with containsKey because a recorded binding manager can be null, and that null
		// must still be written to the object.
		if (this.bindingChanges.containsKey(revision)) {
			object._bindingManager(this.bindingChanges.remove(revision));
		}
	}

	@Override
	public boolean isEmpty() {
		return this.valueChanges.isEmpty() &&
			   this.bindingChanges.isEmpty() &&
			   super.isEmpty();
	}

	@Override
	public void clear(@NotNull Revision revision) {
		super.clear(revision);
		this.valueChanges.remove(revision);
		this.bindingChanges.remove(revision);
	}

	/**
	 * A second change in the same revision keeps the first old value and replaces only the value.
	 */
	void recordValue(@NotNull Revision revision, @Nullable Object oldValue, @Nullable Object value) {
		ValuePair change = this.valueChanges.get(revision);
		if (change == null) {
			this.valueChanges.put(revision, new ValuePair(oldValue, value));
		} else {
			change.value = value;
		}
	}

	void recordBindingManager(@NotNull Revision revision, @Nullable ObjectbasedBindingManager bindingManager) {
		this.bindingChanges.put(revision, bindingManager);
	}

	@NotNull
	ValuePair changeFor(@NotNull Revision revision) {
		return this.valueChanges.get(revision);
	}

	boolean hasValueChange(@NotNull Revision revision) {
		return this.valueChanges.containsKey(revision);
	}

	@Nullable
	ObjectbasedBindingManager bindingManagerChange(@NotNull Revision revision) {
		return this.bindingChanges.get(revision);
	}

	boolean hasBindingChange(@NotNull Revision revision) {
		return this.bindingChanges.containsKey(revision);
	}

	@Nullable
	<E> E valueAt(@NotNull Revision revision, @NotNull ObjectbasedSolo<?, ?> solo) {
		// floorEntry picks the latest change at or before the revision. With changes at 5 and 9, a
		// reader at 7 sees the value from 5; with no change at or below 7, it reads the stored
		// value.
		Map.Entry<Revision, ValuePair> entry = this.valueChanges.floorEntry(revision);
		return (E) (entry == null
					? solo._get()
					: entry.getValue().value);
	}

	@Nullable
	ObjectbasedBindingManager bindingManagerAt(@NotNull Revision revision, @NotNull ObjectbasedSolo<?, ?> solo) {
		// Same lookup as valueAt. The entry found may hold a null manager, which is returned as is
		// instead of falling back to the stored one.
		Map.Entry<Revision, ObjectbasedBindingManager> entry = this.bindingChanges.floorEntry(revision);
		return entry == null
			   ? solo._bindingManager()
			   : entry.getValue();
	}

}
