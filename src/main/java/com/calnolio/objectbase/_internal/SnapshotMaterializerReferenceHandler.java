package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedListSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._changes.DatabaseLoadContext;
import com.calnolio.objectbase.txn._internal.AbstractTxn;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves and registers the objects of a snapshot by oid through the current
 * {@link DatabaseLoadContext}. Unlike the commit handler it does not move the LNID: the snapshot
 * is read after the objectbase was prepared for its last LNID.
 */
@EnhancedBySuperJava
final class SnapshotMaterializerReferenceHandler extends ObjectbaseMaterializerReferenceHandler {

    /** Switched while the handler is in use: first the slave-mode context, then a fresh one. */
    private volatile @Nullable DatabaseLoadContext loadContext;

    SnapshotMaterializerReferenceHandler(boolean viewerMode) {
        super(viewerMode);
    }

    void setLoadContext(@NotNull DatabaseLoadContext loadContext) {
        this.loadContext = loadContext;
    }

    @Override
    protected @Nullable Object getObjectWithOid(int oid) {
        return loadContext().getObject(oid);
    }

    @Override
    protected void injectObjectWithOid(@NotNull Objectbased object, int oid) throws IOException {
        // Throws IOException if this oid is already registered in the load context.
        loadContext().addNewObject(object, oid);
        ObjectbaseTrojan._setOid(object, oid);

        // the inner map of a list-set gets a transient oid, as in CommitMaterializerReferenceHandler
        if (object instanceof ObjectbasedListSet) {
            @SuppressWarnings("unchecked") final WCollection<Object> innerMap = ObjectbaseTrojan.getInnerMap((ObjectbasedListSet<Object>) object);
            if (innerMap != null && ObjectbaseTrojan._getOid(innerMap) == 0) {
                ObjectbaseTrojan._setOid(innerMap, AbstractTxn.current().newTransientInstance(object));
            }
        }
    }

    private @NotNull DatabaseLoadContext loadContext() {
        return Objects.requireNonNull(loadContext, "no load context set");
    }
}
