package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.BooleanIterator;
import com.calnolio.base.collection.list.WBooleanList;
public interface ObjectbasedBooleanList<THIS> extends ObjectbasedCollection<BooleanListChangeManager>, WBooleanList {

  int _size(); boolean _get(int i); boolean[] _toArray(); BooleanIterator _iterator();
  void _reset(ObjectbasedBooleanList<THIS> from); void _inject(boolean v); void _inject(boolean[] v, int off, int len);
  void _replaceAt(int i, boolean v); void _replaceAt(int i, boolean[] v, int off, int len); void _trim(); void _clear();
  ObjectbasedBooleanList<THIS> _clone(boolean deep);
}
