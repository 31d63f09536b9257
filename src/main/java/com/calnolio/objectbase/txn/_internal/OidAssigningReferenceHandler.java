/*
 * Hands out object ids while a write transaction serializes references, and records every id it
 * overwrites so that they can be put back. presentObjectWithOid decides for each object whether to
 * present its full body, by returning a nonzero oid, or only to hand over its oid. assignOid logs
 * each overwrite in two parallel lists, which restoreOids replays backwards. verifySoloBindings
 * checks the solo objects that were collected along the way.
 */
package com.calnolio.objectbase.txn._internal;

import com.calnolio.base.collection.list.WIntList;
import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.io.sugar.IoIntConsumer;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.scotty.underthehood.objectbase.Objectbased;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedListSet;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbasedSolo;
import com.calnolio.base.sugar.Checks;
import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._changes.WSoloChangeManager;
import com.calnolio.objectbase._internal.ObjectbaseTransporterReferenceHandler;
import com.calnolio.objectbase._internal.ReferenceUtil;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * A reference handler that presents object ids during a write transaction. Objects that are not yet objectbased
 * (or are transient) get a fresh object id assigned; their original ids are remembered so they can be restored.
 */
@EnhancedBySuperJava
final class OidAssigningReferenceHandler extends ObjectbaseTransporterReferenceHandler {
  /**
   * Holds the oids already returned for full presentation, so a later reference to the same new
   * object only hands over the oid.
   */
  private final WSet<Integer> presentedOids = WSet.of();
  private final WriteTxnImpl<?> txn;
  /**
   * Read once at construction; in slave mode each fully presented oid is passed to
   * adjustLnIDForReplication.
   */
  private final boolean slaveMode;
  /**
   * objects and oids are parallel lists: entry i of oids is the oid that entry i of objects held
   * before assignOid changed it.
   */
  private final WList<Objectbased> objects = WList.of();
  private final WList<ObjectbasedSolo<?, ?>> soloObjects = WList.of();
  private final WIntList oids = WIntList.of();

  OidAssigningReferenceHandler(@NotNull final WriteTxnImpl<?> _txn) {
    txn = _txn;
    slaveMode = _txn.objectbase().isSlaveMode();
  }

  @Override
  protected int presentObjectWithOid(
      @NotNull final IoIntConsumer _oidPresenter,
      @NotNull final Objectbased _objectbased) throws IOException {
    // Base singletons are never renumbered or tracked; only their fixed id is handed over.
    final int id = ReferenceUtil.getBaseSingletonOidOrZero(_objectbased);
    if (id != 0) {  // base singleton
      _oidPresenter.accept(id);
      return 0;
    }
    final int oldOid = ObjectbaseTrojan._getOid(_objectbased);
    final int newOid;
    final boolean present;
    if (_objectbased._isObjectbased() && !txn.objectbase().isTransientObject(oldOid)) {
      newOid = ObjectbaseTrojan._getOid(_objectbased);
      if (txn.isNewObject(_objectbased)) {
        final int lastLnidInCurrentRevision = txn.getRevision().getLastLNID();
        // An oid above the revision's largest assigned id cannot have been issued by this
        // objectbase. For example, oid 120 fails when the last LNID is 100.
        Checks.checkState(
                newOid <= lastLnidInCurrentRevision,
                "Attempt to add a persistent object that has an object identifier %s,"
                        + " but the largest assigned object identifier is %s."
                        + " Object may be originating from a different Objectbase instance.",
                newOid, lastLnidInCurrentRevision);
        // This is true only on the first encounter, so a new object is presented in full once and
        // by oid every time after that.
        present = presentedOids.presentReturningWasAbsent(newOid);
      } else {
        // Objects that existed before this transaction are never presented in full here.
        present = false;
      }
    } else {
      // replace the temporary oid by a new one
      newOid = txn.newObjectIdentifierForReplication();
      assignOid(_objectbased, newOid, oldOid);
      present = true;
      presentedOids.inject(newOid);
      if (_objectbased instanceof ObjectbasedListSet) {
        // The inner map of a list set gets its own transient id, which is logged with the outer
        // object's old oid.
        assignOid(
            (Objectbased) ObjectbaseTrojan.getInnerMap((ObjectbasedListSet) _objectbased),
            txn.newTransientInstance(_objectbased),
            oldOid);
      }
      if (_objectbased instanceof ObjectbasedSolo) {
        soloObjects.inject((ObjectbasedSolo<?, ?>) _objectbased);
      }
    }

    if (present && slaveMode) {
      txn.adjustLnIDForReplication(newOid);
    }

    assert newOid != 0;

    // A nonzero return tells the caller to present the object itself under this oid; a return of 0
    // means the presenter has already received the reference.
    if (present) {
      return newOid;
    }

    // already presented object: only hand over its oid
    _oidPresenter.accept(newOid);
    return 0;
  }

  void restoreOids() {
    if (objects.size() != oids.size()) {
      throw new ShouldNeverHappenException("Internal error. Please write a Jira report");
    }
    // restore the original oids in reverse order of assignment
    for (int i = objects.size() - 1; i >= 0; --i) {
      ObjectbaseTrojan._setOid(objects.get(i), oids.get(i));
    }
  }

  /**
   * Verifies the persistent bindings of all solo objects that got a new oid.
   */
  void verifySoloBindings() {
    final WSoloChangeManager soloManager= txn.objectbase().soloChangeManager();
    // Only solos that received a fresh oid in presentObjectWithOid are checked.
    soloObjects.forEach(solo -> soloManager.verifyPersistentBinding(solo._bindingManager()));
  }

  private void assignOid(
      @NotNull final Objectbased _objectbased,
      final int _newOid,
      final int _oldOid) {
    ObjectbaseTrojan._setOid(_objectbased, _newOid);
    objects.inject(_objectbased);
    oids.inject(_oldOid);
  }
}
