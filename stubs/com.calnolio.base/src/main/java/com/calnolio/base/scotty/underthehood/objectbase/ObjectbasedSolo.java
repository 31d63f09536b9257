package com.calnolio.base.scotty.underthehood.objectbase;

import com.calnolio.base.collection.solo.RSolo;
public interface ObjectbasedSolo<A, B> extends ObjectbasedCollection<SoloChangeManager<?, ?>> {
  Object _get(); void _set(Object value);
  ObjectbasedBindingManager<?, ?> _bindingManager(); void _bindingManager(ObjectbasedBindingManager<?, ?> bm);
  ObjectbasedBindingManager<?, ?> _createBindingManager(RSolo<?> binding);
}
