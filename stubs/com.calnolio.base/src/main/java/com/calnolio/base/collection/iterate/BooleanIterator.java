/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.iterate;

/** Iterator over boolean values. */
public interface BooleanIterator {
    boolean hasNext();

    boolean next();
}
