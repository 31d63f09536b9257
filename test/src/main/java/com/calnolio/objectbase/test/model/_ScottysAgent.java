/*
 * Tells scotty which beam ids the test model handles, and builds the definition for each on
 * request: its superclass, its fields in stored order with their types, a reader constructor and a
 * $write call. getManagedBeamIds lists the ids of Shelf, Book, Archive and Tags taken from their
 * BEAM_INFO. load splits an id into its two parts to pick the matching definition.
 */
package com.calnolio.objectbase.test.model;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.collection.set.WSet;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ScottysAgent;
import com.calnolio.base.scotty.underthehood.Types;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.objectbase.BeamableWrapper;

/** Registers the test model's persistent classes. */
@GeneratedBySuperJava
public final class _ScottysAgent implements ScottysAgent {

    @Override
    public long[] getManagedBeamIds() {
        return new long[]{Shelf.BEAM_INFO.beamId().asLong(), Book.BEAM_INFO.beamId().asLong(),
                Archive.BEAM_INFO.beamId().asLong(), Tags.BEAM_INFO.beamId().asLong()};
    }

    @Override
    public BeamableDef<?> load(long beamId) {
        int[] parts = ScottysAgent.splitBeamId(beamId);
        // An id outside group 0x7E5 gets null, and so does an unknown number through the default
        // case.
        if (parts[0] != 0x7E5) {
            return null;
        }
        switch (parts[1]) {
            case 1:
                // The field order here must match the order in which the class's $write writes and
                // its reader constructor reads. Only label is nullable; count is a plain int.
                return ScottysAgent.register(Shelf.BEAM_INFO, "Shelf")
                        .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                        .field(0, "label", Types.nullable(Types.STRING))
                        .field(0, "count", Types.INT)
                        .field(0, "books", Types.generified(WList.BEAM_INFO.type, Book.BEAM_INFO.type))
                        .read(Shelf::new)
                        .write((it, w) -> Shelf.$write((Shelf) it, w));
            case 2:
                return ScottysAgent.register(Book.BEAM_INFO, "Book")
                        .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                        .field(0, "title", Types.nullable(Types.STRING))
                        .read(Book::new)
                        .write((it, w) -> Book.$write((Book) it, w));
            case 3:
                return ScottysAgent.register(Tags.BEAM_INFO, "Tags")
                        .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                        .field(0, "names", Types.generified(WSet.BEAM_INFO.type, Types.STRING))
                        .read(Tags::new)
                        .write((it, w) -> Tags.$write((Tags) it, w));
            case 40:
                // The copy may be null, and its type is a BeamableWrapper generified with Book.
                return ScottysAgent.register(Archive.BEAM_INFO, "Archive")
                        .superClass(PersistentBeamableObject.BEAM_INFO.beamId())
                        .field(0, "copy", Types.nullable(Types.generified(BeamableWrapper.BEAM_INFO.type, Book.BEAM_INFO.type)))
                        .read(Archive::new)
                        .write((it, w) -> Archive.$write((Archive) it, w));
            default:
                return null;
        }
    }
}
