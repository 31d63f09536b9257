/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection;

/** Detached copy of a {@link ChangeEvent}. */
public interface ChangeEventReplication {
}
