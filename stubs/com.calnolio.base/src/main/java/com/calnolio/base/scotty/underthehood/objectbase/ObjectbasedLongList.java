package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.LongIterator;
import com.calnolio.base.collection.list.WLongList;
public interface ObjectbasedLongList<THIS> extends ObjectbasedCollection<LongListChangeManager>, WLongList {

  int _size(); long _get(int i); long[] _toArray(); LongIterator _iterator();
  void _reset(ObjectbasedLongList<THIS> from); void _inject(long v); void _inject(long[] v, int off, int len);
  void _replaceAt(int i, long v); void _replaceAt(int i, long[] v, int off, int len); void _trim(); void _clear(); void _sort();
  ObjectbasedLongList<THIS> _clone(boolean deep);
}
