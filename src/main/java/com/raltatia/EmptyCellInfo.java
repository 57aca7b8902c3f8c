/*
 * A null-object lookup: every CellInfoLookup query returns null whatever its argument, and
 * getIntegers returns an empty list, so callers get a "no answer" result for each query without
 * needing a null lookup object.
 */
package com.raltatia;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmptyCellInfo implements CellInfoLookup {
    /**
     * Holds Kotlin's shared empty list, which is read-only, so add or remove calls from Java throw
     * UnsupportedOperationException.
     */
    @NotNull
    public final List<Integer> integers;

    public EmptyCellInfo() {
        integers = CollectionsKt.emptyList();
    }

    /**
     * Indexes are never range-checked; a negative or huge index also gives null.
     */
    @Override
    @Nullable
    public final Boolean findBoolean(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findInteger() {
        return null;
    }

    @Override
    @Nullable
    public final Boolean findFlag(int x) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findCount() {
        return null;
    }

    @Override
    @Nullable
    public final String findLabel() {
        return null;
    }

    @Override
    @Nullable
    public final String findText(int x) {
        return null;
    }

    @Override
    @Nullable
    public final String findName(int x) {
        return null;
    }

    /**
     * The only method here that never returns null, so callers can iterate the result directly.
     */
    @Override
    @NotNull
    public final List<Integer> getIntegers() {
        return integers;
    }

    @Override
    @Nullable
    public final Boolean isEnabledAt(int index) {
        return null;
    }

    @Override
    @Nullable
    public final Boolean findFlagAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findValueAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final String findStringAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findIndexAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Boolean findToggleAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final String findKeyAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findCodeAt(int i) {
        return null;
    }

    @Override
    @Nullable
    public final Integer findLimitAt(int i) {
        return null;
    }
}
