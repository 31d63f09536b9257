package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.*;
import com.calnolio.base.collection.list.*;
import java.util.Comparator; import java.util.function.Predicate;
public interface ObjectbasedList<THIS extends RList<E>, E> extends ObjectbasedCollection<ListChangeManager>, WList<E> {
  int _size(); E _get(int i); ObjectIterator<E> _iterator(); int _indexOf(E e); E[] _toArray(Class<E> component);
  void _injectAt(int i, E e); void _injectAllAt(int i, ObjectIterable<?> es); void _replaceAt(int i, E e);
  void _extractAt(int i); E _extractAtReturningElement(int i); void _extractAllAt(IIntList indexes);
  void _extractIf(Predicate<? super E> p); void _clear(); void _reverse(); void _order(IIntList order);
  void _sort(Comparator<? super E> c); void _move(int from, int to, int amount);
}
