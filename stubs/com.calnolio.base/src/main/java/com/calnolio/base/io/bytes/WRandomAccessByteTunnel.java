/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.bytes;

import com.calnolio.base.io.WByteTunnel;

/** Writable byte tunnel over a file or a layer on top of one. */
public interface WRandomAccessByteTunnel extends WByteTunnel {
}
