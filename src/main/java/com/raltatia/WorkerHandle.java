/*
 * Holds a task handler, a nullable result callback and a worker thread. The constructor leaves the
 * thread null for other code to assign.
 */
package com.raltatia;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class WorkerHandle {

    @Nullable
    public ResultCallback callback;
    public Thread worker;

    public TaskHandler handler;

    public WorkerHandle(@NonNull TaskHandler handler, @NonNull ResultCallback callback) {
        this.handler = handler;
        this.callback = callback;
    }

}
