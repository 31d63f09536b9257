/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

/** Writes one value of a type argument (e.g. a collection element). */
@FunctionalInterface
public interface GenericWriter<T> {
    void write(ValueWriter writer, T value) throws IOException;
}
