package com.calnolio.objectbase.underthehood.viewer;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.superjava.EnhancedBySuperJava;

/**
 * Providing additional class information beyond the objectbase's capability.
 */
@EnhancedBySuperJava
public interface ExternalClassInformation {
  /**
   * May change a {@link BeamId}'s current java name.
   */
  String className(BeamId beamId, String curJavaName);
  /**
   * @return Listing the {@link BeamId}s transient fields.
   */
  ISet<Integer> transientFields(BeamId beamId);
  /**
   * Corrected field names of a {@link BeamId}.
   */
  IList<String> fieldNames(BeamId beamId, IList<String> currentFieldNames);
}
