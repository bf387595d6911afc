/*
 * Stand-in for androidx.core's InputContentInfoCompat base implementation (before API 25): it
 * keeps the content URI, its description and the optional link URI as given. kind records which
 * holder built it (8 for input content).
 */
package clip

import android.content.ClipDescription
import android.net.Uri

class ContentInfoHolder(
    val contentUri: Uri,
    val description: ClipDescription,
    val linkUri: Uri?,
    val kind: Int
)
