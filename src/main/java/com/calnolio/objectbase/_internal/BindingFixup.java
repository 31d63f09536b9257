/*
 * Carries a list of pairs of int ids as a beamable value. Each pair is a OneBinding, and
 * BindingFixup wraps an IList of them. Both types write their fields in $write and read them back
 * in a reader constructor in the same order. Both compare and hash by their field values alone.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.Beamable;
import com.calnolio.base.scotty.FacelessBeamableValue;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.GenericReader;
import com.calnolio.base.scotty.underthehood.GenericWriter;
import com.calnolio.base.scotty.underthehood.ValueReader;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;

import java.io.IOException;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public final class BindingFixup extends FacelessBeamableValue {
    
    @EnhancedBySuperJava
    public static final class OneBinding extends FacelessBeamableValue {
        
        /**
         * Each of the two types has its own descriptor, validated after construction and returned
         * by its beamId.
         */
        public static final BeamInfo<OneBinding> BEAM_INFO =
            BeamInfo.of(OneBinding.class, 779, 6294);
        
        final int ownerId;
        
        final int targetId;
        
        @EnhancedBySuperJava
        public OneBinding(int ownerId, int targetId) {
            this.ownerId = ownerId;
            this.targetId = targetId;
            BEAM_INFO.validate(this);
        }

        @GeneratedBySuperJava
        public BeamId beamId() {
            return BEAM_INFO.beamId();
        }

        @GeneratedBySuperJava
        protected OneBinding(BeamableObjectReader reader) throws IOException {
            super(reader);
            // Both ints come from the one reader positioned at "ownerId", ownerId first and
            // targetId second, which is the order $write uses. Swapping either side would swap the
            // ids on read-back.
            ValueReader valueReader = reader.position("ownerId");
            ownerId = valueReader.readInt();
            targetId = valueReader.readInt();
            reader.validate(this, BEAM_INFO);
        }

        @GeneratedBySuperJava
        protected static void $write(OneBinding binding, ValueWriter writer) throws IOException {
            // Writes the pair as two plain ints in sequence.
            writer.writeInt(binding.ownerId).writeInt(binding.targetId);
        }

        @Override
        @GeneratedBySuperJava
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o != null && getClass() == o.getClass()) {
                OneBinding binding = (OneBinding) o;
                // Equality needs both ids to match position for position, so (1,2) and (2,1) are
                // not equal.
                return ownerId == binding.ownerId && targetId == binding.targetId;
            }
            return false;
        }

        @Override
        @GeneratedBySuperJava
        public int hashCode() {
            // Objects.hash over the two ints: (1,2) gives 31*(31*1+1)+2 = 994, while (2,1) gives
            // 31*(31*1+2)+1 = 1024.
            return Objects.hash(ownerId, targetId);
        }
    }
    
    public static final BeamInfo<BindingFixup> BEAM_INFO = BeamInfo.of(BindingFixup.class, 779, 6293);
    
    /**
     * The constructor stores the given list reference directly. Equality, hashing and beaming all
     * go through it.
     */
    @NotNull
    final IList<@NotNull OneBinding> fixupList;
    
    @EnhancedBySuperJava
    public BindingFixup(@NotNull IList<@NotNull OneBinding> fixupList) {
        this.fixupList = fixupList;
        BEAM_INFO.validate(this);
    }

    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @GeneratedBySuperJava
    protected BindingFixup(BeamableObjectReader reader) throws IOException {
        super(reader);
        // One generic reader decodes every list element as a OneBinding, matching the single
        // generic writer in $write.
        fixupList = reader.position("fixupList")
                .readBeamable(IList.class,
                new GenericReader[]{r -> r.readBeamable(OneBinding.class)});
        reader.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    protected static void $write(BindingFixup fixup, ValueWriter writer) throws IOException {
        writer.writeBeamable(fixup.fixupList, new GenericWriter[]{(w, value) -> w.writeBeamable((Beamable) value)});
    }

    @Override
    @GeneratedBySuperJava
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            BindingFixup fixup = (BindingFixup) o;
            // Equality rests wholly on Objects.equals of the two lists.
            return Objects.equals(fixupList, fixup.fixupList);
        }
        return false;
    }

    @Override
    @GeneratedBySuperJava
    public int hashCode() {
        // The hash is derived from the list alone, consistent with equals.
        return Objects.hash(fixupList);
    }

}
