/* Stand-in for the maker's com.calnolio.base scotty API (see README): the per-thread bindings behind Txn. */
package com.calnolio.base.scotty.underthehood.objectbase;

import java.util.ArrayList;
import java.util.List;

/** The transactions bound to each thread, innermost last. */
final class TxnStack {
    private static final ThreadLocal<List<Txn>> STACK = new ThreadLocal<>();

    private TxnStack() {
    }

    static void push(Txn txn) {
        List<Txn> stack = STACK.get();
        if (stack == null) {
            stack = new ArrayList<>(2);
            STACK.set(stack);
        }
        stack.add(txn);
    }

    /** Unbinds the innermost binding of txn (bindings may end out of order). */
    static void remove(Txn txn) {
        List<Txn> stack = STACK.get();
        if (stack == null) {
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i) == txn) {
                stack.remove(i);
                break;
            }
        }
        if (stack.isEmpty()) {
            STACK.remove();
        }
    }

    /** The innermost transaction bound to this thread, or null. */
    static Txn top() {
        List<Txn> stack = STACK.get();
        return stack == null ? null : stack.get(stack.size() - 1);
    }
}
