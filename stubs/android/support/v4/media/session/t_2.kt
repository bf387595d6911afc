/*
 * Stand-in for the support library's MediaSessionCompat: it opens a framework MediaSession under
 * the given tag. a is the session's implementation, and a.b its token, from which h_2's kind 0
 * builds a controller.
 */
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession

class t_2(context: Context, tag: String) {
    @JvmField
    val a = Impl(MediaSession(context, tag))

    class Impl(@JvmField val session: MediaSession) {
        @JvmField
        val b: MediaSession.Token = session.sessionToken
    }
}
