/*
 * Stand-in for Play services' com.google.android.gms.tasks.OnCompleteListener: told once when a
 * task completes, whether it succeeded, failed or was cancelled.
 */
package com.google.android.gms.tasks

fun interface OnCompleteListener<TResult> {
    fun onComplete(task: Task<TResult>)
}
