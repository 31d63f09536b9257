/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.crypto;

import java.io.IOException;

/** No factory is known for the hint stored with an entry. */
public class UnknownCryptoHintException extends IOException {
    public UnknownCryptoHintException(int hint) {
        super("unknown crypto hint: 0x" + Integer.toHexString(hint));
    }
}
