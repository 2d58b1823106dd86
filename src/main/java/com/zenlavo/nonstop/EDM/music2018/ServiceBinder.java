package com.zenlavo.nonstop.EDM.music2018;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder the app's services return from onBind: it hands a bound client the service itself.
 */
public class ServiceBinder<T extends Service> extends Binder {
    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
