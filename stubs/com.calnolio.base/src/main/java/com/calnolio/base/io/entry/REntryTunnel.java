/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.entry;

import com.calnolio.base.io.RByteTunnel;

/** The bytes of one entry of a sequence; closing it does not close the sequence. */
public interface REntryTunnel extends RByteTunnel {
}
