/*
 * Joins the ManagedTxn and Txn contracts into one read transaction type, adding no members.
 */
package com.calnolio.objectbase.txn;

import com.calnolio.base.scotty.underthehood.objectbase.Txn;
import com.calnolio.base.superjava.EnhancedBySuperJava;

@EnhancedBySuperJava
public interface ReadTxn extends ManagedTxn, Txn {

}
