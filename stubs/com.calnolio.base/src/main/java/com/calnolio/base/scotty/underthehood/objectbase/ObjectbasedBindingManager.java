package com.calnolio.base.scotty.underthehood.objectbase;

public interface ObjectbasedBindingManager<B, E> { B _binding(); void _unbind(); }
