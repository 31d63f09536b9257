package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.DoubleIterator;
import com.calnolio.base.collection.list.WDoubleList;
public interface ObjectbasedDoubleList<THIS> extends ObjectbasedCollection<DoubleListChangeManager>, WDoubleList {

  int _size(); double _get(int i); double[] _toArray(); DoubleIterator _iterator();
  void _reset(ObjectbasedDoubleList<THIS> from); void _inject(double v); void _inject(double[] v, int off, int len);
  void _replaceAt(int i, double v); void _replaceAt(int i, double[] v, int off, int len); void _trim(); void _clear(); void _sort();
  ObjectbasedDoubleList<THIS> _clone(boolean deep);
}
