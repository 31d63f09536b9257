/* Stand-in for the maker's com.calnolio.base scotty API (see README): only what the objectbase calls. */
package com.calnolio.base.scotty;

import com.calnolio.base.scotty._impl.Registry;
import com.calnolio.base.scotty.underthehood.Type;
import com.calnolio.base.scotty.underthehood.Types;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The identity of a beamable class (its beam id) and the legacy values of fields added later.
 * Each class keeps one in its static BEAM_INFO; creating it registers the class by its beam id.
 */
public class BeamInfo<T> {
    public final Type type;
    private final Class<T> javaClass;
    private final BeamId beamId;
    private final boolean isEnum;
    private final Map<String, Legacy.FieldLegacy> legacies = new LinkedHashMap<>();

    private BeamInfo(Class<T> javaClass, BeamId beamId, boolean isEnum) {
        this.javaClass = javaClass;
        this.beamId = beamId;
        this.isEnum = isEnum;
        this.type = Types.of(javaClass);
        Registry.registerInfo(this);
    }

    public static <T> BeamInfo<T> of(Class<T> c, int classId, int memberId) {
        return new BeamInfo<>(c, new BeamId(classId, memberId), false);
    }

    public static <E extends Enum<E> & BeamableEnum> BeamInfo<E> ofEnum(Class<E> c, int classId, int memberId) {
        return new BeamInfo<>(c, new BeamId(classId, memberId), true);
    }

    public BeamId beamId() {
        return beamId;
    }

    public Class<T> javaClass() {
        return javaClass;
    }

    public boolean isEnum() {
        return isEnum;
    }

    /** Checks that a freshly built instance belongs to this class. */
    public void validate(T instance) {
        if (!javaClass.isInstance(instance)) {
            throw new IllegalArgumentException((instance == null ? "null" : instance.getClass().getName()) + " is no " + javaClass.getName());
        }
    }

    /** Declares the value that data stored before fieldName existed gets for it. */
    public BeamInfo<T> added(String fieldName, Legacy.FieldLegacy legacy) {
        legacies.put(fieldName, legacy);
        return this;
    }

    public BeamInfo<T> build() {
        return this;
    }

    /** The legacy of an added field, or null. */
    public Legacy.FieldLegacy legacy(String fieldName) {
        return legacies.get(fieldName);
    }

    @Override
    public String toString() {
        return javaClass.getName() + " (" + beamId + ")";
    }
}
