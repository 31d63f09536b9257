/* Stand-in for the maker's com.calnolio.base (see README): only what the objectbase calls. */
package com.calnolio.base.superjava;

/** Marks a class whose instances and everything they reach never change, so they need no copy. */
public interface DeeplyImmutable {
}
