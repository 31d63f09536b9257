/*
 * Static bridge that lets tests reach objectbase internals. Many methods cast a public Objectbase,
 * collection or object to its internal type and forward one call. Those casts are preconditions:
 * an Objectbase that is not an AbstractObjectbase, or an object that is not objectbased, makes
 * them throw ClassCastException. restart goes further and rebuilds an objectbase's state from a
 * round trip through an in-memory buffer.
 */
package com.calnolio.objectbase._testsupport;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.listset.WListSet;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.io.particle.ParticleTunnels;
import com.calnolio.base.io.particle.WParticleTunnel;
import com.calnolio.base.io.sugar.IoPredicate;
import com.calnolio.base.scotty.underthehood.objectbase.BeamableCollection;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedList;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedListSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedMap;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.file.FileSystemPath;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseStates;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.WriteChannelOptions;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.FileSystemLocks;
import com.calnolio.objectbase._internal.OIDController;
import com.calnolio.objectbase._internal.ReferenceUtil;
import com.calnolio.objectbase._internal.ThreadUtil;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.HugeBuffer;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives tests access to internal functionality of the Objectbase.
 */
@EnhancedBySuperJava
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Base singletons count as known without further checks. Other objects are known only if they
     * are Objectbased and report themselves as such; anything else gives false. The assert runs
     * only when assertions are enabled.
     */
    public static boolean isKnownByObjectbase(@NotNull final Object object) {
        assert ReferenceUtil.isPersistentObject(object);
        if (ReferenceUtil.isBaseSingleton(object)) {
            return true;
        }
        if (object instanceof Objectbased) {
            return ((Objectbased) object)._isObjectbased();
        }
        return false;
    }

    public static boolean isTransientObject(
            @NotNull final Objectbase objectbase,
            @NotNull final Object persistentObject
    ) {
        assert ReferenceUtil.isPersistentObject(persistentObject);
        // Only Objectbased objects are looked up by their OID; any other persistent object is
        // reported as not transient.
        if (persistentObject instanceof Objectbased) {
            return ((AbstractObjectbase) objectbase).isTransientObject(ObjectbaseTrojan._getOid(persistentObject));
        }
        return false;
    }

    public static boolean isPersistentObject(
            @NotNull final Object object
    ) {
        return ReferenceUtil.isPersistentObject(object);

    }

    /**
     * Each baseRevisionOf method casts to the matching objectbased type, so a plain collection
     * throws ClassCastException.
     */
    public static <E> int baseRevisionOfList(@NotNull final WList<E> objectbasedList) {
        return ((ObjectbasedList) objectbasedList)._revision();
    }

    public static <E> int baseRevisionOfSet(@NotNull final WSet<E> objectbasedSet) {
        return ((ObjectbasedSet) objectbasedSet)._revision();
    }

    public static <K, V> int baseRevisionOfMap(@NotNull final WMap<K, V> objectbasedMap) {
        return ((ObjectbasedMap) objectbasedMap)._revision();
    }

    /**
     * Reads the OID through ObjectbaseTrojan, the same accessor that isTransientObject uses.
     */
    public static int getOID(@NotNull final Object objectbased) {
        return ObjectbaseTrojan._getOid(objectbased);
    }

    public static void setOID(@NotNull final Object objectbased, final int newOid) {
        ObjectbaseTrojan._setOid(objectbased, newOid);
    }

    /**
     * Unlike isKnownByObjectbase, this makes no base-singleton check, and a non-Objectbased object
     * throws ClassCastException.
     */
    public static boolean isObjectbased(@NotNull final Object persistentObject) {
        return ((Objectbased) persistentObject)._isObjectbased();
    }

    public static @NotNull Object @Nullable [] _listeners(@NotNull final Object o) {
        return ((BeamableCollection) o)._listeners();
    }

    public static void restart(@NotNull final Objectbase objectbase)
            throws IOException, ObjectbaseException, InterruptedException {
        // The steps run in a fixed order. It saves the last LNID and revision ID, writes the whole
        // database into an in-memory HugeBuffer and releases the objectbase. It then resets the
        // internals as for a new objectbase, marks it idle and loaded, and materializes from the
        // buffer's start.
        AbstractObjectbase abstractObjectbase = (AbstractObjectbase) objectbase;
        int oldLastLnid = abstractObjectbase.getLastLNID();
        // The saved revision ID is passed on minus one; for example, 42 before the restart becomes
        // 41 in prepareForNewRoots.
        long oldRevisionId = abstractObjectbase.getCurrentRevisionID();
        HugeBuffer buffer = HugeBuffer.of();
        try (WParticleTunnel tunnel = ParticleTunnels.write(buffer)) {
            // The channel is closed and the objectbase released while the write tunnel is still
            // open. The tunnel itself closes on leaving the block, before the buffer is read back.
            abstractObjectbase.writeDatabaseChannel(tunnel, WriteChannelOptions.of()).close(true);
            abstractObjectbase.release(true);
        }
        // Mimic new objectbase wrt internals
        abstractObjectbase.prepareForNewRoots(
            oldLastLnid,
            true,
            oldRevisionId - 1
        );
        // Both states are set after the reset and before materialize reads the buffer back.
        abstractObjectbase.setAdminState(ObjectbaseStates.AdminState.IDLE);
        abstractObjectbase.setLoadState(ObjectbaseStates.LoadState.LOADED);
        //noinspection resource
        abstractObjectbase.materialize(
            ParticleTunnels.read(buffer.start()),
            ReadChannelOptions.of(),
            false
        );
    }

    /**
     * A fixed 5000 ms, not read from any objectbase.
     */
    public static long flushIntervalMillis() {
        return 5000L;
    }

    public static @NotNull Logger logger() {
        return AbstractObjectbase.LOGGER;
    }

    public static <E> @NotNull WCollection getInnerMap(@NotNull final WListSet<E> listSet){
        return ObjectbaseTrojan.getInnerMap((ObjectbasedListSet) listSet);
    }

    public static void setGcPeriodAsOIDDelta(Objectbase objectbase, int interval){
        ((AbstractObjectbase)objectbase).setGcPeriodAsOIDDelta(interval);
    }

    /**
     * Always passes true to the internal check.
     */
    public static void checkAllObjectsForClearedChanges(Objectbase objectbase) throws ObjectbaseException {
        ((AbstractObjectbase)objectbase).checkAllObjectsForClearedChanges(true);
    }

    public static long getRevisionID(Objectbase objectbase){
        return ((AbstractObjectbase)objectbase).getRevisionID();
    }

    public static int getLastLNID(Objectbase objectbase){
        return ((AbstractObjectbase)objectbase).getLastLNID();
    }

    public static boolean isGcOngoing(Objectbase objectbase){
        return ((AbstractObjectbase)objectbase).isGcOngoing();
    }

    public static void sleepAndReInterrupt(long ms) {
        ThreadUtil.sleepAndReInterrupt(ms);
    }

    public static boolean containsTransaction() {
        return AbstractTxn.containsTransaction();
    }

    /**
     * Looks up the change manager responsible for the object, then asks it; the object must be
     * Objectbased or the cast throws.
     */
    public static boolean containsChanges(final @NotNull Objectbase objectbase, final @NotNull Object object) {
        return ((AbstractObjectbase) objectbase).getChangeManager(object).containsChanges((Objectbased) object);
    }

    public static int maxReservedOID() {
        return OIDController.MAX_RESERVED;
    }

    /**
     * Re-exposes the internal lock-file filter to tests outside the internal package.
     */
    public static final IoPredicate<@NotNull ? super FileSystemPath> FILTER_TO_SKIP_LOCK_FILES = FileSystemLocks.FILTER_TO_SKIP_LOCK_FILES;
}
