package com.calnolio.objectbase._changes;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ByteListChangeManager;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedByteList;
import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;
import com.calnolio.objectbase.txn._internal.AbstractTxn;
import com.calnolio.objectbase.txn._internal.WriteTxnImpl;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps per-transaction change records for byte lists and stores each one as a delta against its
 * base revision. New records are written in format 23, whose cleared flag is always followed
 * by the delta. Format 16 records, whose set cleared flag ends the record, and format 11 records,
 * which have no cleared flag, can still be read.
 */
@EnhancedBySuperJava
public final class PersistentByteListChangeManager extends AbstractObjectChangeManager<ObjectbasedByteList<WByteList>, ByteListChangeManager, ByteListChanges>
  implements ByteListChangeManager {
  
  private static final int alternateTypeCode = 11;
  private static final int clearOnlyTypeCode = 16;
  private static final int typeCode = 23;

  //<editor-fold defaultstate="collapsed" desc="Interface (Delta) Methods">

  @Override
  public int size(ObjectbasedByteList<WByteList> object, Txn txn) {
    // Reads use the latest change record at or before the transaction's revision. If the object
    // has no changes, or none that old, the object's own state is used.
    AbstractTxn txnImpl = (AbstractTxn) txn;
    ByteListChanges changes = getChanges(ObjectbaseTrojan._getOid(object));
    if (changes == null) return object._size();
    ObjectbasedByteList record = changes.getChangesAtOrBefore(txnImpl.getRevision());
    return (record != null) ? record._size() : object._size();
  }

  @Override
  public byte get(ObjectbasedByteList<WByteList> object, int index, Txn txn) {
    AbstractTxn txnImpl = (AbstractTxn) txn;
    ByteListChanges changes = getChanges(ObjectbaseTrojan._getOid(object));
    if (changes == null) return object._get(index);
    ObjectbasedByteList record = changes.getChangesAtOrBefore(txnImpl.getRevision());
    return (record != null) ? record._get(index) : object._get(index);
  }

  @Override
  public byte[] toArray(ObjectbasedByteList<WByteList> object, Txn txn) {
    AbstractTxn txnImpl = (AbstractTxn) txn;
    ByteListChanges changes = getChanges(ObjectbaseTrojan._getOid(object));
    if (changes == null) return object._toArray();
    ObjectbasedByteList record = changes.getChangesAtOrBefore(txnImpl.getRevision());
    return (record != null) ? record._toArray() : object._toArray();
  }

  @Override
  public ByteIterator iterator(ObjectbasedByteList<WByteList> object, Txn txn) {
    AbstractTxn txnImpl = (AbstractTxn) txn;
    ByteListChanges changes = getChanges(ObjectbaseTrojan._getOid(object));
    if (changes == null) return object._iterator();
    ObjectbasedByteList record = changes.getChangesAtOrBefore(txnImpl.getRevision());
    return (record != null) ? record._iterator() : object._iterator();
  }

  @Override
  public void inject(ObjectbasedByteList<WByteList> object, byte v, Txn txn) {
    applyChange(object, txn, true,
      (changes, txnRev, baseRev) -> changes.inject(txnRev, v, baseRev));
  }

  @Override
  public void inject(ObjectbasedByteList<WByteList> object, byte[] v, int offset, int len, Txn txn) {
    applyChange(object, txn, true,
      (changes, txnRev, baseRev) -> changes.inject(txnRev, v, offset, len, baseRev));
  }

  @Override
  public void replaceAt(ObjectbasedByteList<WByteList> object, int position, byte v, Txn txn) {
    applyChange(object, txn, true,
      (changes, txnRev, baseRev) -> changes.replaceAt(txnRev, position, v, baseRev));
  }

  @Override
  public void replaceAt(ObjectbasedByteList<WByteList> object, int position, byte[] v, int offset, int len, Txn txn) {
    applyChange(object, txn, true,
      (changes, txnRev, baseRev) -> changes.replaceAt(txnRev, position, v, offset, len, baseRev));
  }

  @Override
  public void trim(ObjectbasedByteList<WByteList> object, Txn txn) {
    applyChange(object, txn, true,
      ByteListChanges::trim);
  }

  @Override
  public void clear(ObjectbasedByteList<WByteList> object, Txn txn) {
    applyChange(object, txn, true,
      ByteListChanges::clear);
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Revision Methods">

  @Override
  public int revision(ObjectbasedByteList<WByteList> object, Txn txn) {
    AbstractTxn txnImpl = (AbstractTxn) txn;
    ByteListChanges changes = getChanges(ObjectbaseTrojan._getOid(object));
    return (changes != null) ? changes.revisionAt(txnImpl.getRevision(), object) : object._revision();
  }

  @Override
  public void setRevision(ObjectbasedByteList<WByteList> object, Txn txn, int revision) {
    applyChange(object, txn, false,
      (changes, txnRev, baseRev) -> changes.putRevision(txnRev, revision));
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Abstract Method Impls">

  @Override
  void applyChangeBody(int typeCode, @NotNull ObjectbasedByteList<WByteList> base, @NotNull ValueReader valueReader, @NotNull WriteTxnImpl<?> txn) throws IOException {
    // The record starts with the object revision, because beamChangeBody writes that int first.
    base.o_setRevision(valueReader.readInt());

    // only formats 16 and 23 carry the "cleared" flag
    boolean clear = (typeCode != alternateTypeCode) && valueReader.readBoolean();
    // The type code is checked before the flag is read, so format 11 records consume no value
    // here. A cleared format 16 record has nothing after the flag.
    if (clear) {
      base.clear();
      if (typeCode == clearOnlyTypeCode) return;
    }

    // Replaces are applied before injects, in the order writeDelta writes them. A length of 0
    // means no values follow.
    int r_off = valueReader.readInt();
    int r_len = valueReader.readInt();
    if (r_len > 0) {
      base.replaceAt(r_off, readBytes(valueReader, r_len), 0, r_len);
    }

    // The injected values are the tail that writeDelta wrote from the base length onward.
    int i_len = valueReader.readInt();
    if (i_len > 0) {
      base.inject(readBytes(valueReader, i_len), 0, i_len);
    }
  }

  @Override
  void beamChangeBody(@NotNull ObjectbasedByteList<WByteList> base, @NotNull Revision revision, @NotNull WriteTxnImpl<?> txn, @NotNull ValueWriter valueWriter, @NotNull ByteListChanges changes) throws IOException {
    // The revision int must come before the delta, since applyChangeBody reads it first.
    valueWriter.writeInt(changes.revisionAt(revision, base));
    writeDelta(changes, base, revision, valueWriter);
  }

  @Override
  int getFormatVersion() {
    // New records are always written in the current format, whose cleared flag writeDelta always
    // emits.
    return typeCode;
  }

  @Override
  @NotNull
  ISet<Integer> supportedVersions() {
    // Keeping 11 here lets records without the cleared flag still be read, and 16 those with a
    // cleared flag that ends the record.
    return ISet.of(alternateTypeCode, clearOnlyTypeCode, typeCode);
  }

  @Override
  @NotNull
  ByteListChanges createChanges() {
    return new ByteListChanges();
  }

  //</editor-fold>

  //<editor-fold defaultstate="collapsed" desc="Helper Methods for Object Serialization">

  private byte @NotNull [] readBytes(@NotNull ValueReader valueReader, int length) throws IOException {
    byte[] data = new byte[length];
    for (int i = 0; i < length; i++) {
      data[i] = valueReader.readByte();
    }
    return data;
  }

  private void writeDelta(@NotNull ByteListChanges changes, @NotNull ObjectbasedByteList<WByteList> base, @NotNull Revision revision, @NotNull ValueWriter valueWriter) throws IOException {
    // An empty delta reads back as not cleared, a replace of length 0 and no injects, so the base
    // is left as it was.
    ObjectbasedByteList exactChanges = changes.getChangesExact(revision);
    // no changes recorded for this revision: write an empty delta
    if (exactChanges == null) {
      valueWriter.writeBoolean(false) // nothing cleared
          .writeInt(0).writeInt(0) // no replaces
          .writeInt(0); // no injects
      return;
    }

    // With no record at or before the base revision, the object itself holds the base state.
    ObjectbasedByteList baseChanges = changes.getChangesAtOrBefore(revision.getBaseRevision());
    if (baseChanges == null) {
      baseChanges = base; // use main version's data
    }
    int baseLen = baseChanges._size();
    int refLen = exactChanges._size();
    // Only clear() shrinks a list, so a base longer than the exact revision is written as a clear
    // followed by a delta against the emptied list, which injects every element. Two empty lists
    // write an all-zero delta.
    if (baseLen > refLen) {
      // clear (all base elements are gone, the remaining ones are injects)
      valueWriter.writeBoolean(true);
      baseLen = 0;
    } else {
      valueWriter.writeBoolean(false/*cleared*/);
    }

    // the basic delta is done in two steps - first we look for the "replace" part by matching base and current revision
    // The format holds only in-place replaces plus an append, so the exact revision is expected to
    // be at least as long as the base (or the emptied list after a clear).
    assert baseLen <= refLen;
    // Example: base [1,2,3] and exact [1,9,3,4] share a one-element prefix, so diffPos is 1.
    int diffPos = 0;
    for (int i = 0; i < baseLen; ++i) {
      if (baseChanges._get(i) == exactChanges._get(i)) diffPos++;
      else break;
    }
    int endDiff = baseLen;
    // The suffix scan stops at diffPos so the two ranges never cross. In the example endDiff stops
    // at 2, so one byte (9 at 1) is replaced. An unchanged base range gives a replace length of 0.
    while (diffPos < endDiff && baseChanges._get(endDiff - 1) == exactChanges._get(endDiff - 1)) {
      endDiff--;
    }

    // write replaceAt delta
    valueWriter.writeInt(diffPos).writeInt(endDiff - diffPos);
    for (int i = diffPos; i < endDiff; ++i) {
      valueWriter.writeByte(exactChanges._get(i));
    }

    // the second step is detecting the simple appends
    valueWriter.writeInt(refLen - baseLen); // append amount
    // In the example 4 - 3 = 1 byte, 4, is appended.
    for (int i = baseLen; i < refLen; ++i) {
      valueWriter.writeByte(exactChanges._get(i));
    }
  }
  //</editor-fold>
}
