/*
 * Stand-in for the support library's MediaSessionCompat: it opens a framework MediaSession under
 * the given tag. impl is the session's implementation, and impl.token its token, from which h_2's
 * kind 0 builds a controller.
 */
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession

class MediaSessionCompat(context: Context, tag: String) {
    @JvmField
    val impl = Impl(MediaSession(context, tag))

    class Impl(@JvmField val session: MediaSession) {
        @JvmField
        val token: MediaSession.Token = session.sessionToken
    }
}
