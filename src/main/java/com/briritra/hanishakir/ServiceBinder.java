/*
 * A client in the same process casts the IBinder it receives back to ServiceBinder and calls
 * serviceReference.get() to reach the service object directly, as AudioServiceTest does.
 */
package com.briritra.hanishakir;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What AudioService and AudioCacheService return from onBind: a weak reference to the service, so a
 * screen's connection does not keep a destroyed service alive. get() may come back null.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
