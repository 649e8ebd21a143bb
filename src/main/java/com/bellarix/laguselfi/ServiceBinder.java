package com.bellarix.laguselfi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns from onBind; it hands the bound client the service itself. */
public class ServiceBinder<S> extends Binder {

	/**
	 * Weak, so the binder does not keep the service alive; get() returns null once it is
	 * collected.
	 */
	final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
