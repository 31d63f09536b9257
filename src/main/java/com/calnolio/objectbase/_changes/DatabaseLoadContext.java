package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.list.IBooleanList;
import com.calnolio.base.collection.list.IByteList;
import com.calnolio.base.collection.list.IDoubleList;
import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.ILongList;
import com.calnolio.base.collection.listset.IListSet;
import com.calnolio.base.collection.map.ILinkedMap;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.solo.IBoolean;
import com.calnolio.base.collection.solo.IDouble;
import com.calnolio.base.collection.solo.IInt;
import com.calnolio.base.collection.solo.ILong;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.SafeConstructor;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedBeamableObject;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase.ObjectbaseAccessException;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase._internal.AbstractObjectbase;
import com.calnolio.objectbase._internal.OIDController;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This object manager is used during load and subsequent materialization of objects retrieved from the persistent store
 */
@EnhancedBySuperJava
public final class DatabaseLoadContext
{
   private final ObjectTable table = new ArrayObjectTable();
   private static final boolean assertionsOff = !DatabaseLoadContext.class.desiredAssertionStatus() || false;

   /**
    * Initialize/resets the object manager, injects the built-ins objects.
    */
   public void init(final int maxOid)
   {
      // Slots are indexed by OID, so maxOid + 1 slots make maxOid a valid index. resize requires
      // at least 41 slots, so maxOid must be at least 40.
      table.resize(maxOid + 1);
      // built-in objects live at fixed reserved OIDs
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST, IList.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_SET, ISet.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_MAP, IMap.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LINKED_MAP, ILinkedMap.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LIST_SET, IListSet.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_INT_LIST, IIntList.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_BYTE_LIST, IByteList.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_LONG_LIST, ILongList.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_DOUBLE_LIST, IDoubleList.of());
      table.replace(OIDController.RESERVED_OID_FOR_IMMUTABLE_EMPTY_BOOLEAN_LIST, IBooleanList.of());
      table.replace(OIDController.RESERVED_OID_FOR_I_BOOLEAN_TRUE, IBoolean.TRUE);
      table.replace(OIDController.RESERVED_OID_FOR_I_BOOLEAN_FALSE, IBoolean.FALSE);
      table.replace(OIDController.RESERVED_OID_FOR_I_INT_ZERO, IInt.ZERO);
      table.replace(OIDController.RESERVED_OID_FOR_I_LONG_ZERO, ILong.ZERO);
      table.replace(OIDController.RESERVED_OID_FOR_I_DOUBLE_ZERO, IDouble.ZERO);
   }

   @Nullable
   public Object getObject(final int objectNo)
   {
      // OID 0 denotes a transient object and never has a slot.
      if (objectNo == 0)
      {
         throw new ShouldNeverHappenException("Attempt to get an object for object identifier OID_TRANSIENT from the DatabaseLoadContext");
      }
      // An empty slot yields null. An OID beyond the table length throws
      // ArrayIndexOutOfBoundsException.
      return table.get(objectNo);
   }

   public void addNewObject(@NotNull final Object object, final int objectNo) throws IOException
   {
      if (objectNo == 0)
      {
         throw new ShouldNeverHappenException("Attempt to add an object without object identifier to the DatabaseLoadContext");
      }

      // OIDs 19 to 40 are reserved
      assert assertionsOff || objectNo < OIDController.FIRST_RESERVED_BUT_UNUSED_OID || objectNo > OIDController.MAX_RESERVED;

      // The new object is stored before the check, so on a duplicate the slot already holds the
      // new object when the IOException is thrown.
      final Object old = table.replace(objectNo, object);
      if (old != null)
      {
         assert assertionsOff || old != object : "persistent object already known to ObjectManager";
         throw new IOException("added object with objectNo " + objectNo + " twice");
      }
   }

   /**
    * extend the size of the object manager.
    */
   public void ensureCapacity(int minCapacity)
   {
      // The extra slot accounts for indexing by OID. For example, minCapacity 100 needs 101 slots,
      // and a shorter table grows to 1125.
      table.ensureCapacity(minCapacity + 1);
   }

   @Nullable
   public RenamingInstruction collectGarbage(final AbstractObjectbase objectbase) throws ObjectbaseException, ObjectbaseAccessException
   {
      // Null means no slot changes. Otherwise the instruction is applied here with strict checks
      // and also returned to the caller.
      final RenamingInstruction renamingInstruction = table.compact();

      if (renamingInstruction != null)
         applyRenamingInstruction("collectGarbage", true, renamingInstruction, objectbase);

      return renamingInstruction;
   }

   public void applyRenamingInstruction(@NotNull final String operation, final boolean strictChecks, @NotNull final RenamingInstruction renamingInstruction,
                                        @NotNull final AbstractObjectbase objectbase) throws ObjectbaseAccessException, ObjectbaseException
   {
      // Must run outside any transaction. The moves happen inside an unblocked read on the
      // objectbase.
      assert assertionsOff || Txn.currentOrNull() == null;

      objectbase.executeUnblockedRead("applyRenamingInstruction for objectbase " + objectbase.uuid(), () -> {
         for (int i = 0; i < renamingInstruction.renamingList.size(); i += 2)
         {
            // Entries come in pairs: target OID first, then source OID.
            final int newOid = renamingInstruction.renamingList.get(i);
            final int oldOid = renamingInstruction.renamingList.get(i + 1);

            final Object o = table.get(oldOid);
            assert assertionsOff || o != null;

            // The object's own OID is updated before its slot moves, so both agree once the pair
            // is processed.
            ObjectbaseTrojan._setOid(o, newOid);
            table.moveObject(oldOid, newOid, strictChecks);
         }
      });

      // Runs after all moves, so the vacated slots above maxLnID are checked (strict) or cleared.
      table.handleEmptySpace(operation, renamingInstruction.maxLnID, strictChecks);
   }

   public void initializeAllTransients()
   {
      table.initializeAllTransients();
   }

   @EnhancedBySuperJava
   static final class ArrayObjectTable extends ObjectTable
   {
      private static final boolean assertionsOff = !DatabaseLoadContext.class.desiredAssertionStatus() || false;
      private Object[] slots;

      @Override
      void clear()
      {
         // Keeps the current capacity. The slots must already be allocated.
         this.slots = new Object[slots.length];
      }

      @Override
      void resize(int newSize)
      {
         // The first 41 slots hold OID 0, the built-ins and the reserved range up to 40.
         assert assertionsOff || newSize >= 41;
         final Object[] old = this.slots;

         this.slots = new Object[newSize];
         // Existing entries are copied to the same indices, so newSize must not be below the
         // current length.
         if (old != null)
            System.arraycopy(old, 0, this.slots, 0, old.length);
      }

      @Override
      void ensureCapacity(int minCapacity)
      {
         // Grows with 1024 spare slots, so a run of slightly rising capacity requests does not
         // reallocate each time.
         if (slots == null || slots.length < minCapacity)
            resize(minCapacity + 1024);
      }

      @Nullable
      @Override
      Object get(int index)
      {
         return slots[index];
      }

      @Override
      Object replace(int index, @NotNull Object value)
      {
         Object old = slots[index];
         slots[index] = value;
         return old;
      }

      @Override
      void moveObject(final int from, final int to, final boolean strictChecks)
      {
         // A move onto itself is always rejected. An occupied target is rejected only with
         // strictChecks; otherwise it is overwritten.
         if (from == to || (strictChecks && slots[to] != null))
            throw new ShouldNeverHappenException("moveObject(" + from + "," + to + "," + strictChecks + "): should not happen");
         slots[to] = slots[from];
         slots[from] = null;
      }

      @Nullable
      @Override
      RenamingInstruction compact()
      {
         // Two pointers: t falls from the top past empty slots, f rises from 41 past occupied
         // ones, and the top object fills the lowest hole. Example: length 44, slots 41 and 43
         // occupied, 42 empty. This gives the pair (42, 43), then f = 43 > t = 42 stops the loop,
         // so maxLnID is 42.
         int t = slots.length - 1;

         final IListBuilder<Integer> rl = IListBuilder.of();
         int f = 41;
         while (true)
         {
            // search count down from the highest
            while (f <= t && slots[t] == null)
               --t;
            // search count up from the lowest until we reach t
            while (f < t && slots[f] != null)
               ++f;
            // f meeting t means no hole lies below the highest occupied slot.
            if (f >= t)
               break;
            assert assertionsOff || (slots[f] == null && slots[t] != null);

            // now f < t and we just move t to f
            rl.inject(f, t);
            ++f;
            --t;
         }

         // The result is null only when the last slot is occupied and there are no holes. If only
         // trailing slots are empty, an instruction with an empty list is still returned, so the
         // table is trimmed.
         assert assertionsOff || (rl.size() % 2 == 0);

         // if nothing to move, we are done here - t was not decremented at all
         return t == slots.length - 1 ? null : new RenamingInstruction(t, rl.build());
      }

      @Override
      public void handleEmptySpace(@NotNull String operation, int maxLnID, boolean strictChecks)
      {
         // moveObject already nulls each source slot, so under strictChecks everything above
         // maxLnID must be empty by now.
         for (int i = maxLnID + 1; i < slots.length; ++i)
            if (strictChecks)
            {
               if (slots[i] != null)
                  throw new ShouldNeverHappenException(operation + "() resulted in an inconsistent state, maxLnID " + maxLnID + ", no-null entry at " + i);
            }
            else
               slots[i] = null;
      }

      @Override
      public void initializeAllTransients()
      {
         // Starts at 41 to skip OID 0, the built-ins and the reserved OIDs.
         for (int i = 41; i < slots.length; ++i)
         {
            Object object = slots[i];
            if (object instanceof ObjectbasedBeamableObject)
            {
               ((ObjectbasedBeamableObject)object).o_initTransientContent();
            }
         }
      }
   }

   /**
    * This allows to use different algorithms to store the objects, more like the {@code java.util.Map} interface
    */
   @EnhancedBySuperJava
   abstract static class ObjectTable
   {
      /**
       * Make sure the capacity is at least minCapacity
       */
      abstract void ensureCapacity(int minCapacity);

      /**
       * On replace (i.e. when the value was not null for the index), the old value is returned. This does the same as on
       * {@code java.util.Map} - except that the {@code index} is not necessarily an object.
       */
      abstract Object replace(int index, @NotNull Object value);

      /**
       * Get the value at index
       */
      @Nullable
      abstract Object get(int index);

      /**
       * Clear all elements in the table
       */
      abstract void clear();

      /**
       * Resize the table
       */
      abstract void resize(int newSize);

      /**
       * Set the value of a new index, nulling out the value at the old index
       */
      abstract void moveObject(final int from, final int to, final boolean strictChecks);

      /**
       * Computes how to compact the table by moving objects from the end into the holes at the front, and returns the
       * RenamingInstruction. Does not remap objects to the new oids - the remapping and database updates must be
       * handled by calling {@link DatabaseLoadContext#applyRenamingInstruction(String, boolean, RenamingInstruction, AbstractObjectbase)}
       */
      @Nullable
      abstract RenamingInstruction compact();

      /**
       * See usage on {@link #compact()}
       */
      protected abstract void handleEmptySpace(@NotNull String operation, int maxLnID, boolean strictChecks);

      /**
       * Invokes {@link ObjectbasedBeamableObject#o_initTransientContent()} on all in the table  {@link ObjectbasedBeamableObject}
       */
      protected abstract void initializeAllTransients();
   }

   @EnhancedBySuperJava
   public static final class RenamingInstruction extends FacelessBeamableValue
   {
      public static final BeamInfo<RenamingInstruction> BEAM_INFO = BeamInfo.of(RenamingInstruction.class, 779, 3414);

      /**
       * Highest OID still occupied after the renaming is applied.
       */
      public final int                maxLnID;
      /**
       * pairs <x,y,x2,y2,...> such that the object at y moves to x, the one at y2 to x2, ...
       */
      @NotNull
      public final IList<Integer> renamingList;

      @SafeConstructor
      public RenamingInstruction(final int maxLnID, @NotNull final IList<Integer> renamingList)
      {
         this.maxLnID = maxLnID;
         this.renamingList = renamingList;
      }

      @GeneratedBySuperJava
      public BeamId beamId()
      {
         return BEAM_INFO.beamId();
      }

      /**
       * Fields are read in the order $write writes them: maxLnID, then renamingList.
       */
      @GeneratedBySuperJava
      protected RenamingInstruction(final BeamableObjectReader reader) throws IOException
      {
         super(reader);
         final ValueReader valueReader = reader.position("maxLnID");
         this.maxLnID = valueReader.readInt();
         this.renamingList = valueReader.readBeamable(IList.class, ValueReader::readInt);
         reader.validate(this, BEAM_INFO);
      }

      @GeneratedBySuperJava
      protected static void $write(final RenamingInstruction self, final ValueWriter writer) throws IOException
      {
         writer.writeInt(self.maxLnID)
               .writeBeamable(self.renamingList, (w, value) -> w.writeIntObject((Integer) value));
      }

      @Override
      @GeneratedBySuperJava
      public boolean equals(final Object o)
      {
         if (this == o)
         {
            return true;
         }
         if (o == null || getClass() != o.getClass())
         {
            return false;
         }
         final RenamingInstruction other = (RenamingInstruction) o;
         return maxLnID == other.maxLnID && Objects.equals(renamingList, other.renamingList);
      }

      @Override
      @GeneratedBySuperJava
      public int hashCode()
      {
         return Objects.hash(maxLnID, renamingList);
      }
   }
}
