/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.crypto;

/** A 128-bit key. */
public final class Key128 {
    private final byte[] bytes;

    private Key128(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Key128 of(byte[] sixteenBytes) {
        if (sixteenBytes.length != 16) {
            throw new IllegalArgumentException("a 128-bit key has 16 bytes, not " + sixteenBytes.length);
        }
        return new Key128(sixteenBytes.clone());
    }

    byte[] bytes() {
        return bytes.clone();
    }
}
