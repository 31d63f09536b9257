/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

import org.jetbrains.annotations.Nullable;

/**
 * A collection or solo the objectbase stores: besides its oid it carries a revision number and a
 * listener array. The underscore members are the raw, committed state; o_setRevision routes like
 * the public operations.
 */
public interface ObjectbasedCollection<CM> extends Objectbased {
    int _revision();

    void _setRevision(int revision);

    /** Sets the revision through the change manager when objectbased inside a transaction. */
    void o_setRevision(int revision);

    Object @Nullable [] _listeners();

    void _setListeners(Object @Nullable [] listeners);
}
