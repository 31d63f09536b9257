/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.crypto;

import java.io.IOException;

/** Encrypts and decrypts tunnel entries with one key; its hint names it in the data. */
public abstract class CryptoFactory {
    public static CryptoFactory ofAes128(Key128 key, int hint) {
        throw new UnsupportedOperationException();
    }

    /** The number stored with each entry so a reader can find this factory again. */
    public abstract int hint();

    /** Finds the factory for a hint stored with an entry. */
    @FunctionalInterface
    public interface Lookup {
        CryptoFactory lookup(int hint) throws UnknownCryptoHintException;
    }
}
