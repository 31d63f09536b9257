/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection.list;

import com.calnolio.base.collection._impl.Builders;

/** Builds an {@link IIntList} in inject order. */
public interface IIntListBuilder {
    static IIntListBuilder of() {
        return new Builders.IntListBuilder();
    }

    IIntListBuilder inject(int value);

    IIntList build();
}
