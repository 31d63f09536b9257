package com.calnolio.objectbase._internal;

import com.calnolio.base.scotty.BeamableObject;
import com.calnolio.base.superjava.EnhancedBySuperJava;

import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;

/**
 * Callback that is invoked for each object while iterating over objects.
 */
@EnhancedBySuperJava
public interface ObjectbaseIteratorCallback {
    /**
     * Handles every object by doing nothing. getName returns a fixed string.
     */
    ObjectbaseIteratorCallback NOTHING = new ObjectbaseIteratorCallback() {
        @Override
        public void handleObject(@NotNull BeamableObject object) {
        }

        @NotNull
        @Override
        public String getName() {
            return "countPersistentObjects";
        }
    };


    /**
     * Wraps a consumer under a name, both captured as given. Each object goes to the consumer
     * unchanged, and anything the consumer throws propagates out of handleObject.
     */
    @NotNull
    static ObjectbaseIteratorCallback create(@NotNull String name, @NotNull Consumer<BeamableObject> consumer) {
        return new ObjectbaseIteratorCallback() {
            @Override
            public void handleObject(@NotNull BeamableObject object) {
                consumer.accept(object);
            }

            @Override
            public @NotNull String getName() {
                return name;
            }
        };
    }


    /**
     * Handle the given object, e.g. count, mark as used, ...
     *
     * @param object non-null object
     */
    void handleObject(@NotNull BeamableObject object);

    /**
     * Return a name of this iterator callback.
     *
     * @return name of this iterator callback, never null.
     */
    @NotNull String getName();
}
