package com.solnorel.setan.impor1.id;

import android.os.Binder;

/**
 * Hands a service in this process to the clients that bind it.
 */
public class LocalServiceBinder<T> extends Binder {

    private final T service;

    public LocalServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }

}
