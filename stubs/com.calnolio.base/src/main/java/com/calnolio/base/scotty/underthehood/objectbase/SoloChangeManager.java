package com.calnolio.base.scotty.underthehood.objectbase;

public interface SoloChangeManager<A, B> {
  A get(ObjectbasedSolo<?, ?> solo, Txn txn);
  ObjectbasedBindingManager<?, ?> bindingManager(ObjectbasedSolo<?, ?> solo, Txn txn);
}
