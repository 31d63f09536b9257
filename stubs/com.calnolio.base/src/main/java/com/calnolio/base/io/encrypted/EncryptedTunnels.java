/* Stand-in for the maker's com.calnolio.base io API (see README): only what the objectbase calls. */
package com.calnolio.base.io.encrypted;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.io.RByteTunnel;
import com.calnolio.base.io.WByteTunnel;
import com.calnolio.base.io.entry.REntryTunnel;

import java.io.IOException;

/** Encrypts an entry with a factory and records the factory's hint in front of it. */
public final class EncryptedTunnels {
    private EncryptedTunnels() {
    }

    public static WByteTunnel write(CryptoFactory factory, WByteTunnel entry) throws IOException {
        throw new UnsupportedOperationException();
    }

    public static RByteTunnel read(CryptoFactory.Lookup lookup, REntryTunnel entry) throws IOException {
        throw new UnsupportedOperationException();
    }
}
