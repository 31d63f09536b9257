/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.InvalidationListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/**
 * Edits and fires the listener array of a collection or solo. Every edit takes the current array
 * (null when there are no listeners) and returns the complete replacement array (null when none
 * remain); the given array is never changed, so it can be kept as a snapshot per revision.
 */
public final class ObjectbaseListenerManager {
    private static final int CHANGED = 0, WILL_CHANGE = 1, INVALIDATION = 2, LISTENERS_CHANGED = 3;

    private ObjectbaseListenerManager() {
    }

    /** One registration in a listener array. */
    private record Entry(int kind, Object listener) {
    }

    public static Object[] injectChangedListener(Object @Nullable [] listeners, Consumer<? extends ChangeEvent<?, ?>> listener) {
        return inject(listeners, CHANGED, listener);
    }

    public static Object[] injectWillChangeListener(Object @Nullable [] listeners, Consumer<? extends ChangeEvent<?, ?>> listener) {
        return inject(listeners, WILL_CHANGE, listener);
    }

    public static Object[] injectInvalidationListener(Object @Nullable [] listeners, InvalidationListener listener) {
        return inject(listeners, INVALIDATION, listener);
    }

    public static Object[] injectListenersChangedListener(Object @Nullable [] listeners, InvalidationListener listener) {
        return inject(listeners, LISTENERS_CHANGED, listener);
    }

    public static Object @Nullable [] extractChangedListener(Object @Nullable [] listeners, Consumer<? extends ChangeEvent<?, ?>> listener) {
        return extract(listeners, CHANGED, listener::equals, false);
    }

    public static Object @Nullable [] extractWillChangeListener(Object @Nullable [] listeners, Consumer<? extends ChangeEvent<?, ?>> listener) {
        return extract(listeners, WILL_CHANGE, listener::equals, false);
    }

    public static Object @Nullable [] extractInvalidationListener(Object @Nullable [] listeners, InvalidationListener listener) {
        return extract(listeners, INVALIDATION, listener::equals, false);
    }

    public static Object @Nullable [] extractListenersChangedListener(Object @Nullable [] listeners, InvalidationListener listener) {
        return extract(listeners, LISTENERS_CHANGED, listener::equals, false);
    }

    /** Removes every changed listener the predicate accepts. */
    public static Object @Nullable [] extractChangedListenerByPredicate(Object @Nullable [] listeners, Predicate<?> predicate) {
        return extract(listeners, CHANGED, cast(predicate), true);
    }

    public static Object @Nullable [] extractWillChangeListenerByPredicate(Object @Nullable [] listeners, Predicate<?> predicate) {
        return extract(listeners, WILL_CHANGE, cast(predicate), true);
    }

    /** Calls the will-change listeners, in registration order. */
    public static void fireWillChange(Object @Nullable [] listeners, ChangeEvent<?, ?> event) {
        fire(listeners, WILL_CHANGE, event);
    }

    /** Calls the changed listeners, then the invalidation listeners with the event's source. */
    public static void fireChanged(Object @Nullable [] listeners, ChangeEvent<?, ?> event, Object source) {
        fire(listeners, CHANGED, event);
        fire(listeners, INVALIDATION, source);
    }

    /** Calls the listeners-changed listeners (after an edit of the array). */
    public static void fireListenersChanged(Object @Nullable [] listeners, Object source) {
        fire(listeners, LISTENERS_CHANGED, source);
    }

    private static Object[] inject(Object @Nullable [] listeners, int kind, Object listener) {
        Objects.requireNonNull(listener);
        int n = listeners == null ? 0 : listeners.length;
        Object[] result = listeners == null ? new Object[1] : Arrays.copyOf(listeners, n + 1);
        result[n] = new Entry(kind, listener);
        return result;
    }

    private static Object @Nullable [] extract(Object @Nullable [] listeners, int kind, Predicate<Object> which, boolean all) {
        if (listeners == null) {
            return null;
        }
        List<Object> kept = new ArrayList<>(listeners.length);
        boolean done = false;
        for (Object o : listeners) {
            Entry e = (Entry) o;
            if (!done && e.kind == kind && which.test(e.listener)) {
                done = !all;
            } else {
                kept.add(o);
            }
        }
        return kept.isEmpty() ? null : kept.toArray();
    }

    @SuppressWarnings("unchecked")
    private static Predicate<Object> cast(Predicate<?> predicate) {
        return (Predicate<Object>) predicate;
    }

    @SuppressWarnings("unchecked")
    private static void fire(Object @Nullable [] listeners, int kind, Object argument) {
        if (listeners == null) {
            return;
        }
        for (Object o : listeners) {
            Entry e = (Entry) o;
            if (e.kind != kind) {
                continue;
            }
            if (kind == CHANGED || kind == WILL_CHANGE) {
                ((Consumer<Object>) e.listener).accept(argument);
            } else {
                ((InvalidationListener) e.listener).invalidated(argument);
            }
        }
    }
}
