package com.google.android.gms.tasks;

/**
 * Stand-in for Play services' Task: the stand-ins here finish at once, so a task only holds its
 * result.
 */
public class Task<T> {
    private final T result;

    private Task(T result) {
        this.result = result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result);
    }

    public boolean isSuccessful() {
        return true;
    }

    public T getResult() {
        return result;
    }
}
