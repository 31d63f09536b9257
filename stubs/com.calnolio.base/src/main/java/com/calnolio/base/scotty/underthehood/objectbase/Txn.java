/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** A transaction; each thread has a stack of bound transactions, the innermost is current. */
public interface Txn {
    /** The innermost transaction bound to this thread. */
    static Txn current() {
        Txn txn = TxnStack.top();
        if (txn == null) {
            throw new IllegalStateException("no transaction");
        }
        return txn;
    }

    static Txn currentOrNull() {
        return TxnStack.top();
    }

    /** Binds this transaction to the current thread (on top of any bound before). */
    default void registerToThread() {
        TxnStack.push(this);
    }

    /** Unbinds this transaction from the current thread; the one bound before becomes current again. */
    default void deRegisterFromThread() {
        TxnStack.remove(this);
    }

    Objectbase objectbase();

    void checkCanceled();

    /** A transient oid for an object that is tracked but never stored. */
    int newTransientInstance(Objectbased transientObject);
}
