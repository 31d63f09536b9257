package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.*;
import com.calnolio.base.collection.set.WSet;
public interface ObjectbasedSet<THIS, E> extends ObjectbasedCollection<SetChangeManager>, WSet<E> {
  ObjectbasedSet<THIS, E> _clone(boolean deep);
  boolean _contains(E e); ObjectIterator<E> _iterator(); int _size(); void _clear(); void _inject(E e); void _extract(E e);
}
