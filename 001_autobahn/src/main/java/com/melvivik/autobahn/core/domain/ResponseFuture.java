/*
 * Adapts a future of any result type into a Future<Boolean>. Cancellation and state queries pass
 * straight to the wrapped future. Both get methods wait for it and report true.
 */
package com.melvivik.autobahn.core.domain;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ResponseFuture implements Future<Boolean> {
    private Future<?> rawFuture;

    public ResponseFuture() {}

    public ResponseFuture(Future<?> rawFuture) {
        this.rawFuture = rawFuture;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return rawFuture.cancel(mayInterruptIfRunning);
    }

    @Override
    public boolean isCancelled() {
        return rawFuture.isCancelled();
    }

    @Override
    public boolean isDone() {
        return rawFuture.isDone();
    }

    @Override
    public Boolean get() throws InterruptedException, ExecutionException {
        // The wrapped result is discarded and only completion counts, so an ExecutionException or
        // InterruptedException from the raw future reaches the caller unchanged instead of
        // becoming false.
        rawFuture.get();
        return true;
    }

    @Override
    public Boolean get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Works like get, but if the wrapped future is still running when the timeout ends, it
        // throws TimeoutException instead of returning.
        rawFuture.get(timeout,unit);
        return true;
    }

    @Override
    public String toString(){
        String str = null;
        try {
            // Blocks until the raw future completes. If it is interrupted or fails, the string
            // names the exception instead, and an interruption is passed on to the thread.
            str = "ResponseFuture [value = ] " + get();
        }catch (InterruptedException | ExecutionException e ){
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            str = "ResponseFuture [exception = ] " + e;
        }
        return str;
    }
}
