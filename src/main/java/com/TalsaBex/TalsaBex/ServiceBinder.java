package com.TalsaBex.TalsaBex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service hands out; it holds the service weakly. */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service)
	{
		serviceRef = new WeakReference<T>(service);
	}
}
