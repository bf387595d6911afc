/*
 * Stand-in for the support library's MediaControllerCompat implementation from API 29 (Q) on: the
 * same framework MediaController as MediaControllerImpl, built from the context and the session
 * token.
 */
package android.support.v4.media.session

import android.content.Context
import android.media.session.MediaSession

class MediaControllerImplApi29(context: Context, token: MediaSession.Token) :
    MediaControllerImpl(context, token)
