/*
 * Tracks whether the app is in front, for the whole process. The activity reports its lifecycle:
 * a pause, a stop or a user leave (home pressed without entering picture-in-picture) puts the app
 * away, and a resume brings it back; regained window focus while neither paused nor stopped also
 * clears a user leave. Views watch the state: on each change every watcher hears appBackground,
 * and unless flutterOnly is set (Dart then suspends and resumes the views itself) each watcher is
 * also suspended on leaving and resumed on return. While the app is away reopening is refused,
 * and the first refusal of each absence gives a diagnostic line. Everything runs on the main
 * thread.
 */
package com.renrelix.native_video_player.logic

object AppForeground {
    private class Watcher(
        val onBackground: (Boolean) -> Unit,
        val suspend: () -> Unit,
        val resume: () -> Unit,
    )

    var flutterOnly = false

    private var paused = false
    private var stopped = false
    private var leftByUser = false
    private var away = false
    private var refusalNoted = false
    private var nextId = 0
    private val watchers = LinkedHashMap<Int, Watcher>()

    fun onPause() {
        paused = true
        update()
    }

    fun onStop() {
        stopped = true
        update()
    }

    fun onResume() {
        paused = false
        stopped = false
        leftByUser = false
        update()
    }

    fun onUserLeaveHint() {
        leftByUser = true
        update()
    }

    fun onWindowFocus(hasFocus: Boolean) {
        if (hasFocus && !paused && !stopped) {
            leftByUser = false
            update()
        }
    }

    fun allowsReopen(): Boolean = !away

    /** Returns a line for the first refused reopen of an absence, and null after it. */
    fun noteRefuse(): String? {
        if (!away || refusalNoted) return null
        refusalNoted = true
        return "Arri\u00e8re-plan : r\u00e9ouverture refus\u00e9e tant que l'app n'est pas au premier plan."
    }

    /** Ids start at 1; the callbacks are kept until unwatch. */
    fun watch(onBackground: (Boolean) -> Unit, suspend: () -> Unit, resume: () -> Unit): Int {
        nextId++
        watchers[nextId] = Watcher(onBackground, suspend, resume)
        return nextId
    }

    fun unwatch(id: Int) {
        watchers.remove(id)
    }

    /**
     * Acts only on a change. The watchers are copied first, since a callback may unwatch; one that
     * was removed meanwhile is skipped.
     */
    private fun update() {
        val nowAway = paused || stopped || leftByUser
        if (nowAway == away) return
        away = nowAway
        refusalNoted = false
        for ((id, watcher) in watchers.entries.toList()) {
            if (watchers[id] !== watcher) continue
            watcher.onBackground(nowAway)
            if (flutterOnly) continue
            if (nowAway) watcher.suspend() else watcher.resume()
        }
    }
}
