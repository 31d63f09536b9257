package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.solo.RSolo;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBindingManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.scotty.underthehood.objectbase.SoloChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.ReferenceUtil;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Routes solo reads and writes through a per-solo change log, so each transaction sees its own
 * uncommitted value and binding manager at its revision.
 */
@EnhancedBySuperJava
public final class WSoloChangeManager
        extends AbstractCollectionChangeManager<ObjectbasedSolo<?, ?>, SoloChangeManager<?, ?>, WSoloChanges>
        implements SoloChangeManager<Object, RSolo<?>> {
    /**
     * Used as both the written format version and the only version this manager accepts on read.
     */
    private static final int KIND = 4;

    @Override
    public Object get(ObjectbasedSolo<?, ?> solo, Txn currentTxn) {
        AbstractTxn<?> txn = (AbstractTxn<?>) currentTxn;
        WSoloChanges changes = getChanges(ObjectbaseTrojan._getOid(solo));
        return changes == null ? solo._get() : changes.valueAt(txn.getRevision(), solo);
    }

    /**
     * New objects get the value directly; existing ones log it for the transaction's revision.
     */
    @Override
    public void set(@NotNull ObjectbasedSolo<?, ?> solo, @Nullable Object value, @NotNull Txn currentTxn) {
        AbstractTxn<?> txn = (AbstractTxn<?>) currentTxn;
        if (txn.isNewObject(solo)) {
            solo._set(value);
        } else {
            Object oldValue = get(solo, txn);
            getTxnChanges(solo, txn).recordValue(txn.getRevision(), oldValue, value);
            txn.checkLockAndRegisterChange(solo, true);
        }
    }

    /**
     * The binding manager visible at the transaction's revision, or null if the solo is unbound.
     */
    @Override
    public @Nullable ObjectbasedBindingManager<?, ?> bindingManager(@NotNull ObjectbasedSolo<?, ?> solo, @NotNull Txn currentTxn) {
        AbstractTxn<?> txn = (AbstractTxn<?>) currentTxn;
        WSoloChanges changes = getChanges(ObjectbaseTrojan._getOid(solo));
        return changes == null ? solo._bindingManager() : changes.bindingManagerAt(txn.getRevision(), solo);
    }

    /**
     * Records the binding manager for the transaction's revision; null unbinds.
     */
    @Override
    public void bindingManager(@NotNull ObjectbasedSolo<?, ?> solo, @NotNull Txn currentTxn,
                               @Nullable ObjectbasedBindingManager<?, ?> bindingManager) {
        AbstractTxn<?> txn = (AbstractTxn<?>) currentTxn;
        if (txn.isNewObject(solo)) {
            solo._bindingManager(bindingManager);
        } else {
            getTxnChanges(solo, txn).recordBindingManager(txn.getRevision(), bindingManager);
            txn.checkLockAndRegisterChange(solo, true);
        }
    }

    /**
     * A persistent solo may only be bound to a base singleton or to an object with an oid, since
     * the binding is stored by the target's oid.
     */
    public void verifyPersistentBinding(@Nullable ObjectbasedBindingManager<?, ?> bindingManager) {
        if (bindingManager == null) {
            return;
        }
        Object target = bindingManager._binding();
        if (target != null && !ReferenceUtil.isBaseSingleton(target) && ObjectbaseTrojan._getOid(target) == 0) {
            throw new IllegalStateException("persistent solo is bound to a non-persistent solo: " + target.getClass().getName());
        }
    }

    // Written after the base part as: value flag [value], binding flag [binding target or null]
    @Override
    void beamChangeBody(@NotNull ObjectbasedSolo<?, ?> solo, @NotNull Revision revision, @NotNull WriteTxnImpl<?> txn,
                        @NotNull ValueWriter writer, @NotNull WSoloChanges changes) throws IOException {
        super.beamChangeBody(solo, revision, txn, writer, changes);
        boolean hasValue = changes.hasValueChange(revision);
        writer.writeBoolean(hasValue);
        if (hasValue) {
            writer.writeAny(changes.changeFor(revision).value);
        }
        boolean hasBinding = changes.hasBindingChange(revision);
        writer.writeBoolean(hasBinding);
        if (hasBinding) {
            ObjectbasedBindingManager<?, ?> bindingManager = changes.bindingManagerChange(revision);
            writer.writeAny(bindingManager == null ? null : bindingManager._binding());
        }
    }

    @Override
    void applyChangeBody(int changeBodyVersion, @NotNull ObjectbasedSolo<?, ?> solo, @NotNull ValueReader reader,
                         @NotNull WriteTxnImpl<?> txn) throws IOException {
        super.applyChangeBody(changeBodyVersion, solo, reader, txn);
        if (reader.readBoolean()) {
            set(solo, reader.readAny(), txn);
        }
        if (reader.readBoolean()) {
            Object target = reader.readAny();
            // Like a binding fixup: the old binding is released before the new one is installed.
            ObjectbasedBindingManager<?, ?> old = bindingManager(solo, txn);
            if (old != null) {
                old._unbind();
            }
            bindingManager(solo, txn, target == null ? null : solo._createBindingManager((RSolo<?>) target));
        }
    }

    @Override
    int getFormatVersion() {
        return KIND;
    }

    @Override
    @NotNull
    ISet<Integer> supportedVersions() {
        return ISet.of(KIND);
    }

    @Override
    @NotNull
    WSoloChanges createChanges() {
        return new WSoloChanges();
    }
}
