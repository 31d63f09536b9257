package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.WCollection;
public final class ObjectbaseTrojan { private ObjectbaseTrojan(){}
  public static int _getOid(Object objectbased) { return 0; }
  public static void _setOid(Object objectbased, int oid) {}
  public static <T> WCollection<T> getInnerMap(ObjectbasedListSet<T> listSet) { return null; }
}
