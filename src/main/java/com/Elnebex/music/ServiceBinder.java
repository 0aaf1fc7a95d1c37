/*
 * Wraps a service object in a Binder, so a client bound in the same process can call that object
 * directly.
 */
package com.Elnebex.music;

import android.os.Binder;

/**
 * The Binder a service returns from onBind, handing the service itself to a bound client.
 */
public class ServiceBinder<T> extends Binder {

	private final T service;

	public ServiceBinder(final T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
