/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.encrypted;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.crypto.UnknownCryptoHintException;
import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io._impl.ByteTunnels;
import com.calnolio.base.io.entry.REntryTunnel;

import java.io.IOException;

/** Encrypts an entry with a factory and records the factory's hint (an int) in front of it. */
public final class EncryptedTunnels {
    private EncryptedTunnels() {
    }

    /** Closing the result ends the encrypted data and closes entry. */
    public static WByteTunnel write(CryptoFactory factory, WByteTunnel entry) throws IOException {
        ByteTunnels.writeInt(entry, factory.hint());
        return factory.encrypt(entry);
    }

    /** Finds the factory by the stored hint; closing the result closes entry. */
    public static RByteTunnel read(CryptoFactory.Lookup lookup, REntryTunnel entry) throws IOException {
        int hint = ByteTunnels.readInt(entry);
        CryptoFactory factory = lookup.lookup(hint);
        if (factory == null) {
            throw new UnknownCryptoHintException(hint);
        }
        return factory.decrypt(entry);
    }
}
