/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import java.io.IOException;

/** Reads one value of a type argument (e.g. a collection element). */
@FunctionalInterface
public interface GenericReader<T> {
    T read(ValueReader reader) throws IOException;
}
