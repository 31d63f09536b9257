/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.Counter;

import java.io.IOException;
import java.util.Arrays;

/** Byte and stack counting of one transporter or materializer (the owner, returned by the setters). */
final class CounterImpl<T> implements Counter<T> {
    private final T owner;
    private long total;
    private long limit;
    private boolean insightEnabled;
    private int stackLimit = -1;
    private int depth;
    private String[] stack = new String[16];
    private String[] maxStack = new String[0];
    private int maxDepth;
    /** The deepest stack so far is still in stack[0..maxDepth) and not copied to maxStack yet. */
    private boolean maxPending;

    CounterImpl(T owner) {
        this.owner = owner;
    }

    void count(int n) throws IOException {
        total += n;
        if (limit > 0 && total > limit) {
            throw new IOException("virtual bytes limit of " + limit + " exceeded");
        }
    }

    /** Entering a beamable of className. */
    void enter(String className) throws IOException {
        if (stackLimit > 0 && depth >= stackLimit) {
            throw new IOException("stack limit of " + stackLimit + " exceeded while beaming " + className);
        }
        if (insightEnabled) {
            if (depth == stack.length) {
                stack = Arrays.copyOf(stack, depth * 2);
            }
            stack[depth] = className;
            if (depth + 1 > maxDepth) {
                maxDepth = depth + 1;
                maxPending = true;
            }
        }
        depth++;
    }

    /** Leaving the innermost beamable (also when it failed). */
    void exit() {
        if (maxPending && depth == maxDepth) {
            keepMaxStack();
        }
        depth--;
    }

    private void keepMaxStack() {
        maxStack = Arrays.copyOf(stack, maxDepth);
        maxPending = false;
    }

    @Override
    public long totalVirtualBytes() {
        return total;
    }

    @Override
    public T reset() {
        total = 0;
        return owner;
    }

    @Override
    public T virtualBytesLimit(long limit) {
        this.limit = limit;
        return owner;
    }

    @Override
    public T insightEnabled(boolean enabled) {
        insightEnabled = enabled;
        return owner;
    }

    @Override
    public boolean insightEnabled() {
        return insightEnabled;
    }

    @Override
    public Insight insight() {
        if (maxPending) {
            keepMaxStack();
        }
        IList<String> max = IList.of(maxStack);
        return () -> max;
    }

    @Override
    public T stackLimit(int limit) {
        stackLimit = limit;
        return owner;
    }

    String debugInfo() {
        return "total " + total + (limit > 0 ? " of " + limit : "") + " bytes, depth " + depth
                + (stackLimit > 0 ? " of " + stackLimit : "");
    }
}
