package com.calnolio.base.scotty.underthehood;

@FunctionalInterface public interface GenericWriter<T> { void write(ValueWriter writer, T value) throws java.io.IOException; }
