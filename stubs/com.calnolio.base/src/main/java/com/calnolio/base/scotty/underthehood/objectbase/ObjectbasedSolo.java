/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.solo.RSolo;

import org.jetbrains.annotations.Nullable;

/** A solo the objectbase stores: raw value and binding manager, A is its value type, B its binding target type. */
public interface ObjectbasedSolo<A, B> extends ObjectbasedCollection<SoloChangeManager<?, ?>> {
    Object _get();

    void _set(Object value);

    @Nullable ObjectbasedBindingManager<?, ?> _bindingManager();

    void _bindingManager(@Nullable ObjectbasedBindingManager<?, ?> bindingManager);

    /** A new binding manager that binds this solo to the target (not installed yet). */
    ObjectbasedBindingManager<?, ?> _createBindingManager(RSolo<?> target);
}
