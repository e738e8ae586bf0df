package com.melvivik.autobahn.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is already complete: it holds the value it was made with or was last set to.
 */
public class StaticFuture<T> implements Future<T> {

    private T value;

    public StaticFuture() {
    }

    public StaticFuture(T value) {
        this.value = value;
    }

    public void set(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return value;
    }
}
