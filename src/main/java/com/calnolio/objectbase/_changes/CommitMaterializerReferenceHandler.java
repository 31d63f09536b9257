/*
 * Materializes a commit's object references by OID against a shared DatabaseLoadContext. Injection
 * is asserted to run only in slave mode. It stamps each object with its OID and registers it in
 * the context, where later lookups read it back.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.WCollection;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedListSet;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.ObjectbaseMaterializerReferenceHandler;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class CommitMaterializerReferenceHandler extends ObjectbaseMaterializerReferenceHandler
{
   @NotNull private final DatabaseLoadContext loadContext;
   @NotNull private final WriteTxnImpl<?> txn;

   public CommitMaterializerReferenceHandler(@NotNull final DatabaseLoadContext loadContext, @NotNull final WriteTxnImpl<?> txn, final boolean slaveMode)
   {
      super(slaveMode);
      this.loadContext = loadContext;
      this.txn = txn;
   }

   /**
    * The replicated OID is passed to the transaction before the object is registered. addNewObject
    * throws IOException if that OID slot is already occupied, so each OID can be injected only
    * once per load context.
    */
   @Override
   protected void injectObjectWithOid(@NotNull final Objectbased objectbased, final int oid) throws IOException
   {
      assert txn.objectbase().isSlaveMode();
      txn.adjustLnIDForReplication(oid);
      loadContext.addNewObject(objectbased, oid);
      assert ObjectbaseTrojan._getOid(objectbased) == 0 || ObjectbaseTrojan._getOid(objectbased) == oid : "inconsistent slave mode";
      ObjectbaseTrojan._setOid(objectbased, oid);

      // if we have a ObjectbasedListSet we also need to inject an OID into the inner map
      if (oid == 0 || !(objectbased instanceof ObjectbasedListSet))
         return;

      // The inner map gets a fresh transient OID from the current transaction rather than the
      // replicated one, and only when it has none yet.
      @SuppressWarnings("unchecked") final WCollection<Object> innerMap = (ObjectbaseTrojan.<Object>getInnerMap((ObjectbasedListSet<Object>)objectbased));
      assert innerMap != null;
      if (ObjectbaseTrojan._getOid(innerMap) == 0)
      {
         ObjectbaseTrojan._setOid(innerMap, AbstractTxn.current().newTransientInstance(objectbased));
      }
   }

   /**
    * Returns null when nothing is registered at this OID, while OID 0 makes the load context throw
    * ShouldNeverHappenException.
    */
   @Override
   @Nullable
   protected Object getObjectWithOid(final int oid)
   {
      return loadContext.getObject(oid);
   }
}
