/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.crypto;

/** A 128-bit key. */
public final class Key128 {
    public static Key128 of(byte[] sixteenBytes) {
        throw new UnsupportedOperationException();
    }
}
