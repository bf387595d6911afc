/*
 * Holds three object slots and a long whose meaning depends on which constructor built the
 * instance. The String, String, long and StaticSessionData form serves handle, which forwards
 * those four values plus the resolved provider to CrashlyticsNativeComponentDeferredProxy.a. The
 * t_2, Iterable, k_2 and long form serves a(). Because the two roles share the same fields, each
 * instance supports only one of them.
 */
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import g2.t_2;

import h2.k_2;

import o2.f_2;

import p2.b_2;

import q.y_2;

public final class a_2 implements Deferred.DeferredHandler, b_2 {
    public final Object d;
    public final Object e;
    public final Object f;
    public final long c;

    public a_2(String key, String text, long time, StaticSessionData staticSessionData) {
        this.d = key;
        this.e = text;
        this.c = time;
        this.f = staticSessionData;
    }

    @Override // p2.b_2
    public final Object a() {
        // These casts throw ClassCastException unless this instance came from the t_2 constructor.
        t_2 uploader = (t_2) this.d;
        Iterable events = (Iterable) this.e;
        k_2 context = (k_2) this.f;
        f_2 eventStore = (f_2) uploader.c;
        // The UPDATE that raises num_attempts for the given event ids runs only when at least one
        // event is given, while the second store call always runs.
        if (events.iterator().hasNext()) {
            String query = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ".concat(f_2.g(events));
            eventStore.c(new androidx.media3.exoplayer.analytics.a_2(16, eventStore, query));
        }
        eventStore.c(new androidx.media3.exoplayer.upstream.experimental.a_2((((y_2) uploader.g).a() + this.c), context));
        return null;
    }

    @Override // com.google.firebase.inject.Deferred.DeferredHandler
    public final void handle(Provider provider) {
        CrashlyticsNativeComponentDeferredProxy.a((String) this.d, (String) this.e, this.c, (StaticSessionData) this.f, provider);
    }

    public a_2(t_2 uploader, Iterable events, k_2 context, long delay) {
        this.d = uploader;
        this.e = events;
        this.f = context;
        this.c = delay;
    }
}
