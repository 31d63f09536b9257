/* Stand-in for the maker's com.calnolio.base module (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood.objectbase;

/** Binds a solo to another solo (its target B), whose value the bound solo then shows. */
public interface ObjectbasedBindingManager<B, E> {
    B _binding();

    /** Detaches the binding; the bound solo shows its own value again. */
    void _unbind();
}
