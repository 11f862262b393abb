/*
 * Lets a client in the same process reach the service object through the binder, while the weak
 * reference does not keep the service alive.
 */
package com.wellevex.djhaninglagudayak;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client its service. The reference is weak, so get() can return null
 * once the service is gone.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
