package net.mivorio.dev710560.app829175;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's bound services. A client takes the service from
 * {@link #service}; the reference is weak, so a held binder does not keep a destroyed service.
 */
public class ServiceBinder<S extends Service> extends Binder {
    public final WeakReference<S> service;

    public ServiceBinder(S service) {
        this.service = new WeakReference<>(service);
    }
}
