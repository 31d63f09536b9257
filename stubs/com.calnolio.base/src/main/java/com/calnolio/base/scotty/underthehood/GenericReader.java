package com.calnolio.base.scotty.underthehood;

@FunctionalInterface public interface GenericReader<T> { T read(ValueReader reader) throws java.io.IOException; }
