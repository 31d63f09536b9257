/*
 * Records changes to custom beamable collections, creating a fresh ListenersChangeLog for each
 * createChanges call and declaring format version 5 as its only accepted version.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.objectbase.BeamableCollection;
import com.calnolio.base.scotty.underthehood.objectbase.CustomBeamableCollectionChangeManager;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * change manager for non-core {@link BeamableCollection}s, recording changes in a {@link ListenersChangeLog}
 */
@EnhancedBySuperJava
public final class DefaultBeamableCollectionChangeManager extends AbstractCollectionChangeManager<BeamableCollection<CustomBeamableCollectionChangeManager>, CustomBeamableCollectionChangeManager, ListenersChangeLog<BeamableCollection<CustomBeamableCollectionChangeManager>>> implements
      CustomBeamableCollectionChangeManager {
   /**
    * Serves as both the reported format version and the sole supported version, so changing it
    * also drops the old value from supportedVersions.
    */
   private static final int KIND = 5;

   /**
    * Each call returns a new, separate log.
    */
   @Override
   @NotNull ListenersChangeLog<BeamableCollection<CustomBeamableCollectionChangeManager>> createChanges() {
      return new ListenersChangeLog<>();
   }

   @Override
   int getFormatVersion() {
      return KIND;
   }

   @Override
   @NotNull ISet<Integer> supportedVersions() {
      return ISet.of(KIND);
   }
}
