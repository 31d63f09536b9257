package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.ByteIterator;
import com.calnolio.base.collection.list.WByteList;
public interface ObjectbasedByteList<THIS> extends ObjectbasedCollection<ByteListChangeManager>, WByteList {

  int _size(); byte _get(int i); byte[] _toArray(); ByteIterator _iterator();
  void _reset(ObjectbasedByteList<THIS> from); void _inject(byte v); void _inject(byte[] v, int off, int len);
  void _replaceAt(int i, byte v); void _replaceAt(int i, byte[] v, int off, int len); void _trim(); void _clear();
  ObjectbasedByteList<THIS> _clone(boolean deep);
}
