/*
 * A Binder that carries a service object, which a bound client retrieves through getService.
 */
package com.lanrovo.saber.robai;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
