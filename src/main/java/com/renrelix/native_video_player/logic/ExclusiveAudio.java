/*
 * Lets only one player own audio at a time. Each player registers a callback and gets an id.
 * Claiming makes that id the owner and invokes the callback of every other registered id.
 * Unregistering removes the callback and clears ownership if that id held it.
 */
package com.renrelix.native_video_player.logic;

import kotlin.jvm.functions.Function0;

import java.util.LinkedHashMap;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class ExclusiveAudio {
    private Integer owner;
    private int nextId;
    private final LinkedHashMap<Integer, Function0> silence = new LinkedHashMap<>();

    /**
     * Ids start at 1 and only grow, so an id is never reused after unregister. Registering the
     * same callback twice gives two ids.
     */
    public final int register(Function0 silence) {
        silence.getClass();
        this.nextId++;
        this.silence.put(this.nextId, silence);
        return this.nextId;
    }

    /**
     * Removing an unknown id changes nothing.
     */
    public final void unregister(int id) {
        this.silence.remove(id);
        if (this.owner != null && this.owner == id) {
            this.owner = null;
        }
    }

    /**
     * The id is not checked against the registry, so an unregistered id can still become owner.
     * The claimant's own callback is skipped.
     */
    public final void claim(int id) {
        this.owner = id;
        Set<Integer> keys = this.silence.keySet();
        // The loop walks a copy of the key set made by CollectionsKt.toList, and each callback is
        // looked up again before it is invoked.
        for (int key : CollectionsKt.toList(keys)) {
            if (key != id) {
                Function0 callback = this.silence.get(key);
                if (callback != null) {
                    callback.invoke();
                }
            }
        }
    }

    public final Integer getOwner() {
        return this.owner;
    }

    public final int getRegisteredCount() {
        return this.silence.size();
    }
}
