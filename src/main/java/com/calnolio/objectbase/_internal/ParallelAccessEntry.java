package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;

import org.jetbrains.annotations.NotNull;

/**
 * An entry describing a named read or write access to an Objectbase.
 */
@EnhancedBySuperJava
public abstract class ParallelAccessEntry {


    /**
     * All fields are public and final and are set once in the constructor. Null is excluded only
     * by annotation, not by a check.
     */
    public final boolean isWrite;
    public final AbstractObjectbase objectbase;
    public final String accessName;

    protected ParallelAccessEntry(boolean isWrite, @NotNull AbstractObjectbase objectbase, @NotNull String accessName) {
        this.isWrite = isWrite;
        this.objectbase = objectbase;
        this.accessName = accessName;
    }


}
