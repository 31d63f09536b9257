package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.iterate.*;
import com.calnolio.base.collection.map.RMap;
import com.calnolio.base.collection.map.WMap;
public interface ObjectbasedMap<THIS, K, V> extends ObjectbasedCollection<MapChangeManager>, WMap<K, V> {
  ObjectbasedMap<THIS, K, V> _clone(boolean deep);
  int _size(); boolean _containsKey(K k); V _getOrNull(K k); ObjectIterator<RMap.Entry<K, V>> _iterator();
  void _inject(K k, V v); void _force(K k, V v); V _absentReturningValue(K k); void _clear();
}
