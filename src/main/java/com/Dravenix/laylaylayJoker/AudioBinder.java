package com.Dravenix.laylaylayJoker;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients; it holds the service weakly so a client cannot keep a destroyed
 * service alive.
 */
public class AudioBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioBinder(T service) {
        // A client must check get() for null, because the service may already be collected.
        serviceRef = new WeakReference<T>(service);
    }
}
