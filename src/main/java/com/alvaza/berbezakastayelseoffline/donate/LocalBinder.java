/*
 * Wraps a service reference in a Binder for binding within the same process, so getService hands
 * the client the service typed as T without a cast.
 */
package com.alvaza.berbezakastayelseoffline.donate;

import android.os.Binder;

/**
 * Returned by a service's onBind, so a client in the same process can reach the service itself.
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
