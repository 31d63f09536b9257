/*
 * Holds an objectbase's identity string and its map of root objects as a value that can be written
 * out and read back through the beam reader and writer. The public constructors take this state
 * either from a live AbstractObjectbase or from a Uuid plus a roots map, and they stamp reserved
 * oids on the value and on a non-empty roots map. The reader constructor and $write mirror each
 * other field by field: uuid first, then roots with int keys and beamable values. Equality and
 * hashing use only uuid and roots. Indexed field writes are refused for both own fields.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.misc.Uuid;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.PersistentBeamableValue;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.scotty.underthehood.objectbase.ObjectbaseTrojan;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class BeamableObjectbase extends PersistentBeamableValue {
    /**
     * Every constructor validates against this descriptor, and beamId returns its id.
     */
    public static final BeamInfo<BeamableObjectbase> BEAM_INFO = 
        BeamInfo.of(BeamableObjectbase.class, 779, 3086);
    
    /**
     * Stored as the Uuid's string form, which is the form that is beamed, compared and hashed.
     */
    public final String uuid;
    
    public final IMap<@NotNull Integer, @NotNull BeamableObject> roots;

    /** Number of fields declared by the superclasses; indices of this class's own fields start here. */
    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableValue._txn_staticFieldCount();

    @EnhancedBySuperJava
    public BeamableObjectbase(@NotNull AbstractObjectbase ob) {
        // Copies the live roots with IMap.ofAll and delegates to the other constructor, which
        // stamps the reserved oids.
        this(ob.uuid(), IMap.ofAll(ob.getRoots()));
        BEAM_INFO.validate(this);
    }
    
    @EnhancedBySuperJava
    public BeamableObjectbase(Uuid uuid, IMap<@NotNull Integer, @NotNull BeamableObject> roots) {
        this.uuid = uuid.toString();
        this.roots = roots;
        
        // Every instance gets the same reserved oid. The roots map gets a second reserved oid only
        // when it has at least one entry, so an empty map is left unstamped.
        ObjectbaseTrojan._setOid(this, OIDController.RESERVED_OID_FOR_OBJECTBASE);
        if(!roots.isEmpty()) {
            ObjectbaseTrojan._setOid(roots, OIDController.RESERVED_OID_FOR_ROOTS);
        }
        BEAM_INFO.validate(this);
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected BeamableObjectbase(BeamableObjectReader reader) throws IOException {
        super(reader);
        // A single reader positioned at "uuid" yields both own fields in sequence, so the read
        // order here must match the write order in $write.
        ValueReader valueReader = reader.position("uuid");
        uuid = valueReader.readString();
        // The two generic readers decode keys as ints and values as BeamableObject, matching the
        // two generic writers in $write.
        roots = valueReader.readBeamable(IMap.class,
                new GenericReader[]{ValueReader::readInt,
                r -> r.readBeamable(BeamableObject.class)});
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(BeamableObjectbase objectbase, ValueWriter writer) throws IOException {
        // Writes uuid and then roots, the order the reader constructor expects. Keys are written
        // as Integer objects and values as generic beamables.
        writer.writeString(objectbase.uuid)
                .writeBeamable(objectbase.roots,
                new GenericWriter[]{(w, value) -> w.writeIntObject((Integer) value),
                (w, value) -> w.writeBeamable((Beamable) value)});
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BeamableObjectbase other = (BeamableObjectbase) o;
        // Superclass state is not compared, so two instances with equal uuid strings and equal
        // roots maps are equal.
        return Objects.equals(uuid, other.uuid) && Objects.equals(roots, other.roots);
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        return Objects.hash(uuid, roots);
    }

    /**
     * Indices below SUPER_FIELD_COUNT belong to the superclasses; own fields follow in declaration
     * order, so index SUPER_FIELD_COUNT is uuid and the one after it is roots.
     */
    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        if (i < SUPER_FIELD_COUNT) {
            return super._getFieldValue(i);
        }
        switch (i - SUPER_FIELD_COUNT) {
            case 0:
                return uuid;
            case 1:
                return roots;
            default:
                throw new IllegalStateException("Error in SuperJava Objectbase component. Unreachable code");
        }
    }

    @Override
    @GeneratedBySuperJava
    public void _setFieldValue(int i, Object o) {
        // Indices below SUPER_FIELD_COUNT are forwarded so the superclass sets its own fields.
        if (i < SUPER_FIELD_COUNT) {
            super._setFieldValue(i, o);
            return;
        }
        // Both own fields are final, so every own index throws. For example, with
        // SUPER_FIELD_COUNT 3, index 3 (uuid) and index 4 (roots) get their named messages, and
        // index 5 reaches the default.
        switch (i - SUPER_FIELD_COUNT) {
            case 0:
                throw new IllegalStateException("can't change final field 'uuid'");
            case 1:
                throw new IllegalStateException("can't change final field 'roots'");
            default:
                throw new IllegalStateException("Error in SuperJava Objectbase component. Unreachable code");
        }
    }

}
