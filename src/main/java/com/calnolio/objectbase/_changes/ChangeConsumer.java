/*
 * Callback taking a revision between two other arguments; AbstractObjectChangeManager passes the
 * change log and the collection.
 */
package com.calnolio.objectbase._changes;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase._internal.Revision;

/* default */ @EnhancedBySuperJava
interface ChangeConsumer<A,B> {
    void accept(A a, Revision rev, B b);
}
