/*
 * Stand-in for Play services' com.google.android.gms.tasks.Task, reduced to what a completion
 * listener reads once the task is complete: its failure, if any, whether it was cancelled, and its
 * result.
 */
package com.google.android.gms.tasks

abstract class Task<TResult> {
    abstract val exception: Exception?

    abstract val isCanceled: Boolean

    abstract val result: TResult
}
