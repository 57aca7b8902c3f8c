/*
 * Accepts a Kotlin Function0 action; implementations decide when and where it runs.
 */
package com.raltatia;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

public interface TaskRunner {
    void postAction(@NotNull Function0<Unit> action);
}
