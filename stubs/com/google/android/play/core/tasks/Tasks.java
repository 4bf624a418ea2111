// Stand-in for Play Core's task helpers: makes complete tasks for the other stand-ins.
package com.google.android.play.core.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <ResultT> Task<ResultT> forResult(ResultT result) {
        return new Task<ResultT>(result, null);
    }

    public static <ResultT> Task<ResultT> forException(Exception exception) {
        return new Task<ResultT>(null, exception);
    }
}
