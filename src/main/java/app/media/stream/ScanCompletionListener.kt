/*
 * Passes the result of an asynchronous media scan to a waiting thread through a shared URI holder
 * and a countdown latch.
 */
package app.media.stream

import android.media.MediaScannerConnection
import android.net.Uri
import kotlin.jvm.internal.Ref
import java.util.concurrent.CountDownLatch

/**
 * Media scanner のスキャン完了時に URI を保持し、ラッチを解放する。
 */
class ScanCompletionListener(
    val uriHolder: Ref.ObjectRef<Uri?>,
    val latch: CountDownLatch
) : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, uri: Uri?) {
        // The URI, possibly null, is stored before countDown so a thread returning from await sees
        // it.
        uriHolder.element = uri
        latch.countDown()
    }
}
