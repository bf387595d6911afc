/*
 * Holds three object slots and a long whose meaning depends on which constructor built the
 * instance. The String, String, long and StaticSessionData form serves handle, which forwards
 * those four values plus the resolved provider to
 * CrashlyticsNativeComponentDeferredProxy.prepareNativeSession. The Uploader, Iterable,
 * TransportContext and long form serves execute(). Because the two roles share the same fields,
 * each instance supports only one of them.
 */
package com.google.firebase.crashlytics.internal;

import com.google.firebase.crashlytics.internal.model.StaticSessionData;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import g2.Uploader;

import h2.TransportContext;

import o2.SQLiteEventStore;

import p2.CriticalSection;

public final class a_2 implements Deferred.DeferredHandler, CriticalSection {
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

    @Override // p2.CriticalSection
    public final Object execute() {
        // These casts throw ClassCastException unless this instance came from the Uploader
        // constructor.
        Uploader uploader = (Uploader) this.d;
        Iterable events = (Iterable) this.e;
        TransportContext context = (TransportContext) this.f;
        SQLiteEventStore eventStore = uploader.eventStore;
        // The UPDATE that raises num_attempts for the given event ids runs only when at least one
        // event is given, while the second store call always runs.
        if (events.iterator().hasNext()) {
            String query = "UPDATE events SET num_attempts = num_attempts + 1 WHERE _id in ".concat(SQLiteEventStore.toIdList(events));
            eventStore.inTransaction(new androidx.media3.exoplayer.analytics.a_2(16, eventStore, query));
        }
        eventStore.inTransaction(new androidx.media3.exoplayer.upstream.experimental.a_2((uploader.clock.getTime() + this.c), context));
        return null;
    }

    @Override // com.google.firebase.inject.Deferred.DeferredHandler
    public final void handle(Provider provider) {
        CrashlyticsNativeComponentDeferredProxy.prepareNativeSession((String) this.d, (String) this.e, this.c, (StaticSessionData) this.f, provider);
    }

    public a_2(Uploader uploader, Iterable events, TransportContext context, long delay) {
        this.d = uploader;
        this.e = events;
        this.f = context;
        this.c = delay;
    }
}
