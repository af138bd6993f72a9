/*
 * Carries a weak reference to a service so local clients can reach its methods.
 */
package com.mivorio.dev130378.app146358;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients: it holds the service weakly, so a client that
 * outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
    /**
     * Clients must check get() for null: once the service has been collected it returns null.
     */
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service)
    {
        serviceReference = new WeakReference<>(service);
    }
}
