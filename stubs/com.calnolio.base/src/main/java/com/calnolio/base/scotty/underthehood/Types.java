/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The field types agents register fields with. */
public final class Types {
    private Types() {
    }

    public static final Type STRING = of("String"), LONG = of("long"), INT = of("int"), BOOLEAN = of("boolean");

    /** The type of a beamable class, as found in its BeamInfo. */
    public static Type of(Class<?> javaClass) {
        return of(javaClass.getName());
    }

    public static Type nullable(Type type) {
        return new Type(type.name, true);
    }

    public static Type generified(Type raw, Type... typeArguments) {
        return new Type(raw.name + Arrays.stream(typeArguments).map(Type::toString).collect(Collectors.joining(", ", "<", ">")), raw.isNullable());
    }

    private static Type of(String name) {
        return new Type(name, false);
    }
}
