package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.ChangeEvent;
import com.calnolio.base.collection.InvalidationListener;
import java.util.function.*;
public final class ObjectbaseListenerManager { private ObjectbaseListenerManager(){}
  public static Object[] injectChangedListener(Object[] l, Consumer<? extends ChangeEvent<?, ?>> x) { return l; }
  public static Object[] injectWillChangeListener(Object[] l, Consumer<? extends ChangeEvent<?, ?>> x) { return l; }
  public static Object[] extractWillChangeListener(Object[] l, Consumer<? extends ChangeEvent<?, ?>> x) { return l; }
  public static Object[] extractWillChangeListenerByPredicate(Object[] l, Predicate<?> x) { return l; }
  public static Object[] injectInvalidationListener(Object[] l, InvalidationListener x) { return l; }
  public static Object[] injectListenersChangedListener(Object[] l, InvalidationListener x) { return l; }
  public static Object[] extractInvalidationListener(Object[] l, InvalidationListener x) { return l; }
  public static Object[] extractChangedListener(Object[] l, Consumer<? extends ChangeEvent<?, ?>> x) { return l; }
  public static Object[] extractChangedListenerByPredicate(Object[] l, Predicate<?> x) { return l; }
  public static Object[] extractListenersChangedListener(Object[] l, InvalidationListener x) { return l; }
}
