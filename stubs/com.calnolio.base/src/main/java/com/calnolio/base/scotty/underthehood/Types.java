/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty.underthehood;

import java.util.Arrays;
import java.util.stream.Collectors;

/** The field types agents register fields with. */
public final class Types {
    private Types() {
    }

    public static final Type STRING = named("String"), LONG = named("long"), INT = named("int"), BOOLEAN = named("boolean");

    /** The type of a beamable class, as found in its BeamInfo. */
    public static Type of(Class<?> javaClass) {
        return named(javaClass.getName());
    }

    public static Type nullable(Type type) {
        return new Type() {
            @Override
            public boolean isNullable() {
                return true;
            }

            @Override
            public String name() {
                return "@Nullable " + type.name();
            }
        };
    }

    public static Type generified(Type raw, Type... typeArguments) {
        String name = raw.name() + Arrays.stream(typeArguments).map(Type::name).collect(Collectors.joining(", ", "<", ">"));
        return raw.isNullable() ? nullable(named(name)) : named(name);
    }

    private static Type named(String name) {
        return new Type() {
            @Override
            public String name() {
                return name;
            }
        };
    }
}
