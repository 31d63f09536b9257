/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import org.jetbrains.annotations.Nullable;

/**
 * The change manager of the solos: the value and the binding manager visible to a transaction,
 * and their changes within it. A (the value type) and B (the binding target type) only document
 * the use; the solo passes itself.
 */
public interface SoloChangeManager<A, B> extends ChangeManager<ObjectbasedSolo<?, ?>> {
    A get(ObjectbasedSolo<?, ?> solo, Txn txn);

    void set(ObjectbasedSolo<?, ?> solo, Object value, Txn txn);

    @Nullable ObjectbasedBindingManager<?, ?> bindingManager(ObjectbasedSolo<?, ?> solo, Txn txn);

    void bindingManager(ObjectbasedSolo<?, ?> solo, Txn txn, @Nullable ObjectbasedBindingManager<?, ?> bindingManager);
}
