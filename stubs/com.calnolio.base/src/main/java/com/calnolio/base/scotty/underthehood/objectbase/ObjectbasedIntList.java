package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.IntIterator;
import com.calnolio.base.collection.list.WIntList;
public interface ObjectbasedIntList<THIS> extends ObjectbasedCollection<IntListChangeManager>, WIntList {

  int _size(); int _get(int i); int[] _toArray(); IntIterator _iterator();
  void _reset(ObjectbasedIntList<THIS> from); void _inject(int v); void _inject(int[] v, int off, int len);
  void _replaceAt(int i, int v); void _replaceAt(int i, int[] v, int off, int len); void _trim(); void _clear(); void _sort();
  ObjectbasedIntList<THIS> _clone(boolean deep);
}
