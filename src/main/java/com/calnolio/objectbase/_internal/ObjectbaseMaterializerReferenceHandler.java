/*
 * Turns OIDs read from a stream into objects and records objects as they are built. Reserved
 * singleton OIDs resolve to the shared ReferenceUtil constants, or, when cacheReferences is set,
 * to whatever injectBeamable stored under that OID. Positive OIDs go to the subclass through
 * getObjectWithOid and injectObjectWithOid, and negative ones go to the inherited temporary-object
 * handling. get and injectBeamable split OIDs in the same way.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.scotty.AbstractMaterializerReferenceHandler;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link AbstractMaterializerReferenceHandler} for objectbase.
 */
@EnhancedBySuperJava
public abstract class ObjectbaseMaterializerReferenceHandler extends AbstractMaterializerReferenceHandler {
    private final boolean cacheReferences;
    /**
     * Written only by injectBeamable, and only while cacheReferences is true. Keys are reserved
     * singleton OIDs.
     */
    private final WMap<Integer, Beamable> beamables = WMap.of();

    protected ObjectbaseMaterializerReferenceHandler(boolean cacheReferences) {
        this.cacheReferences = cacheReferences;
    }

    @NotNull
    @Override
    public final <T> T get(int oid) throws IOException {
        // The singleton check runs before the sign checks, so the 15 singleton OIDs never reach
        // getObjectWithOid. OIDs 11 and 13 have no singleton, so being positive they do reach it.
        @Nullable Object singleton = ReferenceUtil.singletonForOid(oid);
        if (singleton != null) {
            if (cacheReferences) {
                return cast(beamables.get(oid), oid);
            } else {
                return (T) singleton;
            }
        }
        // OID 0 matches neither branch, so result stays null and the call ends in the IOException.
        @Nullable Object result = null;
        if (oid > 0) {
            //ordinary persistent object
            result = getObjectWithOid(oid);
        } else if (oid < 0) {
            //temporary object referenced by negative number
            result = super.get(oid);
        }
        //persistent and temporary objects should never be null!
        if (result == null) {
            throw new IOException("no object for '" + oid + "' present");
        }
        return cast(result, oid);
    }

    @SuppressWarnings("unchecked")
    private <T> T cast(@NotNull Object object, int oid) throws IOException {
        return (T) object;
    }

    @Nullable
    protected abstract Object getObjectWithOid(int oid);


    @Override
    public final void injectBeamable(@NotNull Beamable beamable, int oid) throws IOException {
        // With caching on, a singleton OID stores the object passed in under that OID. It is not
        // compared with the shared constant.
        if (cacheReferences && ReferenceUtil.singletonForOid(oid) != null) {
            beamables.force(oid, beamable);
            return;
        }

        // nothing to do for base singletons (empty list etc.)
        int baseSingletonOid = ReferenceUtil.getBaseSingletonOidOrZero(beamable);
        // A shared constant needs no recording, because get returns it straight from ReferenceUtil
        // when caching is off.
        if (baseSingletonOid != 0) {
            assert baseSingletonOid == oid;
            return;
        }

        // OID 0 falls into the else branch as well. A non-negative OID whose object is not
        // Objectbased is ignored without an error.
        if (oid < 0) {
            //temporary object referenced by negative number
            super.injectBeamable(beamable, oid);
        } else {
            //only persistent objects are injected by their oid
            if (beamable instanceof Objectbased) {
                injectObjectWithOid((Objectbased) beamable, oid);
            }
        }
    }

    protected abstract void injectObjectWithOid(@NotNull Objectbased object, int oid) throws IOException;
}
