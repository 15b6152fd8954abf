package com.syrotix.koumail;

import android.os.Binder;

/**
 * The binder a bound client gets from onBind. It hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The same instance every call. The cast to the service type only works for clients in the
     * service's process.
     */
    public T getService() {
        return service;
    }
}
