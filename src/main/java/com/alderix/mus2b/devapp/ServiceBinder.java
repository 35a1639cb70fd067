package com.alderix.mus2b.devapp;

import android.os.Binder;

/**
 * Hands a bound client of this process the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Returns the same instance on every call, so clients call the service's methods directly.
     */
    public T getService() {
        return this.service;
    }
}
