/*
 * Declares a revision of an objectbase, comparable with other revisions, exposing its base
 * revision, last LNID, revision ID, last change time and a writeThrough step.
 */
package com.calnolio.objectbase._internal;

import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.objectbase.Objectbase;
import com.calnolio.objectbase.ObjectbaseException;

import org.jetbrains.annotations.NotNull;

@EnhancedBySuperJava
public interface Revision extends Comparable<Revision> {
    void writeThrough() throws ObjectbaseException;

    @NotNull Revision getBaseRevision();

    int getLastLNID();

    long getRevisionID();

    long getLastChangeTime();

    @NotNull Objectbase objectbase();
}
