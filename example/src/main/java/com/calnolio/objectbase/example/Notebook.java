/*
 * Defines a persistent object that holds a list of strings, plus a program that adds one line per
 * run and prints them all. The first block opens the objectbase in the directory with an
 * initializer that adds a new Notebook as root 1, then appends a timestamped line in a write
 * transaction. The second block reopens the same directory with an empty initializer, so it relies
 * on root 1 having been stored by the first block. The generated constructor, $write and
 * _getFieldValue must all agree on the single field lines.
 */
package com.calnolio.objectbase.example;

import com.calnolio.base.collection.list.WList;
import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableObjectReader;
import com.calnolio.base.scotty.underthehood.PersistentBeamableObject;
import com.calnolio.base.scotty.underthehood.ValueWriter;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.base.superjava.GeneratedBySuperJava;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.objectbase.FileBasedObjectbase;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseOptions;
import com.calnolio.objectbase.Objectbases;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * Keeps a notebook in the directory given as the first argument: each run adds a line, closes the
 * objectbase, reopens it and prints every line written so far.
 */
@EnhancedBySuperJava
public final class Notebook extends PersistentBeamableObject {
    /**
     * Serves beamId(), the validation in both constructors and the agent's registration, which
     * matches ids against it.
     */
    public static final BeamInfo<Notebook> BEAM_INFO = BeamInfo.of(Notebook.class, 0x7E6, 1);

    @GeneratedBySuperJava
    private static final int SUPER_FIELD_COUNT = PersistentBeamableObject._txn_staticFieldCount();

    private final WList<String> lines;

    public Notebook() {
        lines = WList.of();
        BEAM_INFO.validate(this);
    }

    public static void main(String[] args) throws Exception {
        // Falls back to the relative directory "notebook" when no argument is given.
        var directory = JdkFileBridge.toDirectoryPath(Path.of(args.length > 0 ? args[0] : "notebook"));
        try (FileBasedObjectbase ob = Objectbases.initFileBased(directory, ObjectbaseOptions.of(),
                () -> Objectbase.current().addRoot(1, new Notebook()))) {
            // getRoot throws if no root 1 exists.
            ob.executeWrite("note", () -> ob.<Notebook>getRoot(1).lines.inject("run at " + LocalDateTime.now()));
        }
        try (FileBasedObjectbase ob = Objectbases.initFileBased(directory, ObjectbaseOptions.of(), () -> {})) {
            ob.executeRead("print", () -> ob.<Notebook>getRoot(1).lines.forEach(System.out::println));
        }
    }

    @Override
    @GeneratedBySuperJava
    public BeamId beamId() {
        return BEAM_INFO.beamId();
    }

    @SuppressWarnings("unchecked")
    @GeneratedBySuperJava
    Notebook(BeamableObjectReader r) throws IOException {
        super(r);
        // The name must match the field name the agent registers as field 0.
        lines = (WList<String>) r.position("lines").readAny();
        r.validate(this, BEAM_INFO);
    }

    @GeneratedBySuperJava
    static void $write(Notebook it, ValueWriter w) throws IOException {
        w.writeAny(it.lines);
    }

    @Override
    @GeneratedBySuperJava
    public Object _getFieldValue(int i) {
        // Field indexes below SUPER_FIELD_COUNT belong to the superclass; the next index is lines.
        return i == SUPER_FIELD_COUNT ? lines : super._getFieldValue(i);
    }
}
