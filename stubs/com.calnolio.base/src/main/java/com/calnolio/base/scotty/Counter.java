package com.calnolio.base.scotty;

import com.calnolio.base.collection.list.RList;
public interface Counter<T> {
  long totalVirtualBytes(); T reset(); T virtualBytesLimit(long limit); long virtualBytesLimit();
  T insightEnabled(boolean enabled); boolean insightEnabled(); Insight insight();
  int stackLimit(); T stackLimit(int limit); String debugInfo();
  interface Insight { RList<ClassInsight> classInsights(); RList<String> maxStack(); }
  interface ClassInsight {}
}
