/*
 * Hands a service to clients in the same process through a weak reference, so the binder alone
 * does not keep the service alive; get() returns null once it is collected.
 */
package nl.brinebex.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of a service bound in this process: clients take the service from serviceRef.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
