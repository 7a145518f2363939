// Stand-in for Google Play services' Task (stubs/google-signin): the sign-in stand-in answers at
// once, so a Task is already complete when it is handed out.
package com.google.android.gms.tasks;

public final class Task<TResult> {
    private final TResult result;
    private final Exception error;

    private Task(TResult result, Exception error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Task<T> done(T result) { return new Task<>(result, null); }

    public static <T> Task<T> failed(Exception error) { return new Task<>(null, error); }

    public boolean isSuccessful() { return error == null; }

    /** Runs the listener now, since the task is already complete. */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public <X extends Throwable> TResult getResult(Class<X> type) throws X {
        if (error == null) return result;
        if (type.isInstance(error)) throw type.cast(error);
        throw new IllegalStateException(error);
    }
}
