/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.entry;

import com.calnolio.base.io.WByteTunnel;

/** One entry being written to a sequence; close() appends it as a whole. */
public interface WEntryTunnel extends WByteTunnel {
}
