/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.entry;

import com.calnolio.base.io.WByteTunnel;

/**
 * One entry being written to a sequence. close() ends it and never closes the sequence; an entry
 * that is not closed reads back as cut short.
 */
public interface WEntryTunnel extends WByteTunnel {
}
