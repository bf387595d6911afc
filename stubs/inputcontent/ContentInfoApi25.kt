/*
 * Stand-in for androidx.core's InputContentInfoCompat implementation from API 25 (N_MR1): it wraps
 * the framework's InputContentInfo built from the content URI, its description and the optional
 * link URI.
 */
package inputcontent

import android.content.ClipDescription
import android.net.Uri
import android.view.inputmethod.InputContentInfo

class ContentInfoApi25(contentUri: Uri, description: ClipDescription, linkUri: Uri?) {
    val info = InputContentInfo(contentUri, description, linkUri)
}
