package com.calnolio.base.scotty.underthehood.objectbase;

public interface ObjectbasedListSet<E> extends Objectbased {}
