/*
 * Stand-in for the support library's MediaControllerCompat implementation used before API 29: a
 * framework MediaController bound to the session token.
 */
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaController
import android.media.session.MediaSession

open class MediaControllerImpl(context: Context, token: MediaSession.Token) {
    @JvmField
    val controller = MediaController(context, token)
}
