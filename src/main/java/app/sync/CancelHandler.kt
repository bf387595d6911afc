/*
 * Cancellation callback that ignores its cause and releases the semaphore through
 * onCancellationRelease; for any nonzero kind it first sets the value behind
 * ownerUpdater to null.
 */
package app.sync

class CancelHandler(
    val semaphore: Semaphore,
    cancelledWaiter: Waiter,
    val kind: Int
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (kind) {
            0 -> {
                semaphore.onCancellationRelease(null)
            }
            else -> {
                // Clear the stored reference before releasing
                Semaphore.ownerUpdater.set(semaphore, null)
                semaphore.onCancellationRelease(null)
            }
        }
    }
}
