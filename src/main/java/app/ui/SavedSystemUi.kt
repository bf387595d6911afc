/*
 * The system bar state captured by MainActivity.updateSystemBars before live fullscreen hides the
 * bars: the bars' behaviour and whether the status and navigation bars were visible. It is
 * consumed once when the owner ends fullscreen, to restore exactly that state.
 */
package app.ui

data class SavedSystemUi(
    val behavior: Int,
    val statusVisible: Boolean,
    val navVisible: Boolean
)
