/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.crypto;

import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;

import java.io.IOException;

/** Encrypts and decrypts tunnel entries with one key; its hint names it in the data. */
public abstract class CryptoFactory {
    /** AES-128 in GCM mode, in authenticated chunks (see {@link Aes128CryptoFactory}). */
    public static CryptoFactory ofAes128(Key128 key, int hint) {
        return new Aes128CryptoFactory(key, hint);
    }

    /** The number stored with each entry so a reader can find this factory again. */
    public abstract int hint();

    /** A tunnel that encrypts what is written into sink; closing it ends the data and closes sink. */
    public abstract WByteTunnel encrypt(WByteTunnel sink) throws IOException;

    /**
     * A tunnel that decrypts what encrypt() wrote into source; closing it closes source. Data under
     * another key, damaged or cut short reads as an IOException.
     */
    public abstract RByteTunnel decrypt(RByteTunnel source) throws IOException;

    /** Finds the factory for a hint stored with an entry. */
    @FunctionalInterface
    public interface Lookup {
        CryptoFactory lookup(int hint) throws UnknownCryptoHintException;
    }
}
