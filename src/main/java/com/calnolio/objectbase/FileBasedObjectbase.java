/*
 * Extends Objectbase with a dated file-name scheme and a backup update that takes a variance and
 * write-channel options.
 */
package com.calnolio.objectbase;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public interface FileBasedObjectbase extends Objectbase {

  /**
   * Uses today's date in the default time zone. For example, fileNo 0 gives
   * objectbase-yyyy-MM-dd.ln20, and fileNo 2 gives objectbase-yyyy-MM-dd-2.ln20.
   */
  static @NotNull String getFileName(final int fileNo) {
    final String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
    return String.format("objectbase-%s%s.ln20", date, fileNo == 0 ? "" : "-" + fileNo);
  }

  void updateBackup(final int variance, @NotNull final WriteChannelOptions writeChannelOptions) throws IOException, ObjectbaseException, InterruptedException;

}
