/* Stand-in for the maker's com.calnolio.base scotty implementation (see README): not the maker's format. */
package com.calnolio.base.scotty._impl;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.base.scotty.BeamInfo;
import com.calnolio.base.scotty.underthehood.BeamableDef;
import com.calnolio.base.scotty.underthehood.ScottysAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The beamable classes known so far: BeamInfos register themselves when their class initializes;
 * definitions are loaded lazily from the agents that ServiceLoader finds.
 */
public final class Registry {
    private static final Map<Class<?>, BeamInfo<?>> INFOS = new ConcurrentHashMap<>();
    private static final Map<BeamId, Model> MODELS = new ConcurrentHashMap<>();
    private static volatile Map<Long, ScottysAgent> agents;

    private Registry() {
    }

    public static void registerInfo(BeamInfo<?> info) {
        BeamInfo<?> old = INFOS.putIfAbsent(info.javaClass(), info);
        if (old != null && old != info) {
            throw new IllegalStateException("two BeamInfos for " + info.javaClass().getName());
        }
    }

    /** The BeamInfo of a beamable class (its static BEAM_INFO). */
    public static BeamInfo<?> infoOf(Class<?> javaClass) {
        BeamInfo<?> info = INFOS.get(javaClass);
        if (info == null) {
            throw new IllegalStateException(javaClass.getName() + " has no BEAM_INFO");
        }
        return info;
    }

    /** The BeamInfo registered for exactly this class, or null. */
    static BeamInfo<?> infoOrNull(Class<?> javaClass) {
        return INFOS.get(javaClass);
    }

    /** What is known of the class with the beam id, or null if no agent manages it. */
    public static Model model(BeamId id) {
        Model model = MODELS.get(id);
        if (model == null) {
            // built outside any lock: loading a definition initializes the beamable class
            model = build(id);
            if (model != null) {
                Model raced = MODELS.putIfAbsent(id, model);
                model = raced != null ? raced : model;
            }
        }
        return model;
    }

    private static Model build(BeamId id) {
        ScottysAgent agent = agents().get(id.asLong());
        BeamableDef<?> def = agent == null ? null : agent.load(id.asLong());
        if (def == null) {
            return null;
        }
        if (!def.beamInfo().beamId().equals(id)) {
            throw new IllegalStateException(agent.getClass().getName() + " returned " + def + " for beam id " + id);
        }
        Model parent = null;
        if (def.superClassId() != null) {
            parent = model(def.superClassId());
            if (parent == null) {
                throw new IllegalStateException("the superclass " + def.superClassId() + " of " + def + " is not registered");
            }
        }
        return new Model(def, parent);
    }

    /**
     * The agents by managed beam id. Not a holder class: asking an agent for its ids may initialize
     * a beamable class that needs a model already, so a nested call loads the agents again.
     */
    private static Map<Long, ScottysAgent> agents() {
        Map<Long, ScottysAgent> found = agents;
        if (found == null) {
            synchronized (Registry.class) {
                found = agents;
                if (found == null) {
                    found = new HashMap<>();
                    for (ScottysAgent agent : ServiceLoader.load(ScottysAgent.class)) {
                        for (long id : agent.getManagedBeamIds()) {
                            found.putIfAbsent(id, agent);
                        }
                    }
                    agents = found;
                }
            }
        }
        return found;
    }

    /** One class level: its stored (non-transient) field names. */
    record Level(BeamId id, BeamableDef<?> def, String[] stored, int typeParameters) {
    }

    /** A registered class with its superclass levels (outermost first) and its flattened fields. */
    public static final class Model {
        final BeamableDef<?> def;
        final BeamInfo<?> info;
        final String className;
        final List<Level> levels;
        private final String[] names;
        private final boolean[] transients;

        Model(BeamableDef<?> def, Model parent) {
            this.def = def;
            this.info = def.beamInfo();
            this.className = info.javaClass().getName();
            this.levels = new ArrayList<>(parent == null ? List.of() : parent.levels);
            int inherited = parent == null ? 0 : parent.names.length;
            this.names = Arrays.copyOf(parent == null ? new String[0] : parent.names, inherited + def.fieldCount());
            this.transients = Arrays.copyOf(parent == null ? new boolean[0] : parent.transients, names.length);
            List<String> stored = new ArrayList<>();
            if (info.isEnum()) {
                stored.add(Wire.ENUM_FIELD);
            }
            for (int i = 0; i < def.fieldCount(); i++) {
                names[inherited + i] = def.fieldName(i);
                transients[inherited + i] = def.isTransientField(i);
                if (!def.isTransientField(i)) {
                    stored.add(def.fieldName(i));
                }
            }
            levels.add(new Level(info.beamId(), def, stored.toArray(new String[0]), info.javaClass().getTypeParameters().length));
        }

        /** All fields (transient ones included), superclass fields first. */
        public int fieldCount() {
            return names.length;
        }

        public String fieldName(int index) {
            return names[index];
        }

        public boolean isTransient(int index) {
            return transients[index];
        }

        Level leaf() {
            return levels.get(levels.size() - 1);
        }
    }
}
