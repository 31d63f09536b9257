/*
 * Writes an objectbase file encrypted with a factory built from an own key and tagged with a hint.
 * It then checks the rules for reopening that file. A reopen without a lookup fails because the
 * hint is unknown, and a lookup that maps the hint to the right factory reads the data back. A
 * lookup that maps the hint to a factory with another key still fails.
 */
package com.calnolio.objectbase.test;

import com.calnolio.base.crypto.CryptoFactory;
import com.calnolio.base.crypto.Key128;
import com.calnolio.base.crypto.UnknownCryptoHintException;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.ObjectbaseException;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.ReadChannelOptions;
import com.calnolio.objectbase.WriteChannelOptions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.objectbase.test.Fixtures.addBook;
import static com.calnolio.objectbase.test.Fixtures.describe;
import static com.calnolio.objectbase.test.Fixtures.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Job 15: objectbase files encrypted with an own key. */
class EncryptionTest {

    /**
     * The hint that factory() attaches to every factory it builds, and the only value the lookup
     * in withLookup accepts.
     */
    private static final int HINT = 0x1234;
    private static final CryptoFactory OWN = factory("0123456789abcdef");

    /**
     * Builds an AES-128 factory from the ASCII bytes of a 16-character key, since 16 bytes make
     * 128 bits, and tags it with HINT.
     */
    private static CryptoFactory factory(String key) {
        return CryptoFactory.ofAes128(Key128.of(key.getBytes(StandardCharsets.US_ASCII)), HINT);
    }

    /**
     * On read, the lookup returns the given factory for HINT and throws UnknownCryptoHintException
     * for any other hint. Writes always use OWN, so every reopen with these options writes with
     * the original key.
     */
    private static ObjectbaseOptions withLookup(CryptoFactory factory) {
        return ObjectbaseOptions.of(ReadChannelOptions.of().objectbaseFileCryptoFactoryLookup(hint -> {
            if (hint == HINT) {
                return factory;
            }
            throw new UnknownCryptoHintException(hint);
        })).writeChannelOptions(WriteChannelOptions.of().objectbaseFileCryptoFactory(OWN));
    }

    @Test
    void aFileWithAnOwnKeyReopensOnlyWithALookupForItsHint(@TempDir Path dir) throws Exception {
        try (FileBasedObjectbase ob = open(dir, ObjectbaseOptions.of()
                .writeChannelOptions(WriteChannelOptions.of().objectbaseFileCryptoFactory(OWN)))) {
            addBook(ob, "secret");
        }
        // Without a lookup, the open throws ObjectbaseException, and its cause is the
        // UnknownCryptoHintException for the file's hint.
        ObjectbaseException e = assertThrows(ObjectbaseException.class, () -> open(dir, ObjectbaseOptions.of()));
        assertInstanceOf(UnknownCryptoHintException.class, e.getCause());

        try (FileBasedObjectbase ob = open(dir, withLookup(OWN))) {
            // "first" and count 0 come from the init shelf in Fixtures.open, and "secret" is the
            // book added before closing.
            assertEquals("first 0 [secret]", describe(ob));
        }
        // the lookup knows the hint, but its factory has another key
        assertThrows(ObjectbaseException.class, () -> open(dir, withLookup(factory("fedcba9876543210"))));
    }
}
