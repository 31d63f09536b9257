/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

/** Builds an {@link IIntList} in inject order. */
public interface IIntListBuilder {
    static IIntListBuilder of() {
        throw new UnsupportedOperationException();
    }

    IIntListBuilder inject(int value);

    IIntList build();
}
