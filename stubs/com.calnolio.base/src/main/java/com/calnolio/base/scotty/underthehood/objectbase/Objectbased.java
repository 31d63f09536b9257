/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** Anything the objectbase stores under an object id (oid); 0 means none. */
public interface Objectbased {
    /** The oid; read and written only through {@link ObjectbaseTrojan}. */
    int _oid();

    void _oid(int oid);

    default boolean _isObjectbased() {
        return _oid() != 0;
    }

    /** Re-initializes transient content (after loading, and when a transient field was set). */
    void o_initTransientContent();
}
