/*
 * Lets clients bound in the same process take the service object itself from the binder and call
 * it directly.
 */
package com.jalmeza.bts.mapofthesoul7;

import android.os.Binder;

/**
 * Hands a service to the clients bound to it in the same process.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
