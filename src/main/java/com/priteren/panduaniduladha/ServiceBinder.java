/*
 * Clients reach the service through serviceRef.get(), which gives null once the service has been
 * garbage-collected, so every caller must check for null.
 */
package com.priteren.panduaniduladha;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients of a local service; it holds the service weakly.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
