/*
 * Stand-in for androidx.profileinstaller.ProfileInstallReceiver. On the install action it copies
 * the app's baseline profile asset (dexopt/baseline.prof) to the app's profile file and reports the
 * outcome through an h_2 diagnostics callback bound to this receiver, which sets it as the
 * broadcast's result code: 1 installed, 2 already installed with the same bytes, 6 no profile
 * asset, 7 an I/O failure.
 */
package androidx.profileinstaller

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.media.session.h_2

import diagnostics.InstallDiagnostics

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException

class ProfileInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != ACTION_INSTALL_PROFILE) return
        // h_2 does not read its kind in the diagnostics callbacks.
        val diagnostics: InstallDiagnostics = h_2(DIAGNOSTICS_KIND, this)
        val profile = try {
            context.assets.open(PROFILE_ASSET).use { it.readBytes() }
        } catch (e: FileNotFoundException) {
            diagnostics.onResult(RESULT_BASELINE_PROFILE_NOT_FOUND, e)
            return
        } catch (e: IOException) {
            diagnostics.onResult(RESULT_IO_EXCEPTION, e)
            return
        }
        val target = File(context.filesDir, INSTALLED_PROFILE)
        try {
            if (target.exists() && target.readBytes().contentEquals(profile)) {
                diagnostics.onResult(RESULT_ALREADY_INSTALLED, null)
                return
            }
            target.parentFile?.mkdirs()
            target.writeBytes(profile)
        } catch (e: IOException) {
            diagnostics.onResult(RESULT_IO_EXCEPTION, e)
            return
        }
        diagnostics.onResult(RESULT_INSTALL_SUCCESS, null)
    }

    companion object {
        const val ACTION_INSTALL_PROFILE = "androidx.profileinstaller.action.INSTALL_PROFILE"
        const val PROFILE_ASSET = "dexopt/baseline.prof"
        const val INSTALLED_PROFILE = "profileinstaller/primary.prof"
        const val RESULT_INSTALL_SUCCESS = 1
        const val RESULT_ALREADY_INSTALLED = 2
        const val RESULT_BASELINE_PROFILE_NOT_FOUND = 6
        const val RESULT_IO_EXCEPTION = 7
        private const val DIAGNOSTICS_KIND = 1
    }
}
