package com.melrolio.DrDavidJeremiahMessages;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands its clients: they read the service itself from serviceRef.
 */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so holding the binder does not keep the service; get() may give null.
     */
    final WeakReference<S> serviceRef;

    public ServiceBinder(S service) {
        serviceRef = new WeakReference<>(service);
    }
}
