/*
 * Stand-in for androidx.profileinstaller's ProfileInstaller.DiagnosticsCallback: told the result
 * code of a profile install (with the failure for error codes) and that the profile is compressed.
 */
package diagnostics

interface InstallDiagnostics {
    fun onProfileCompressed()

    fun onResult(code: Int, profile: Any?)
}
