/*
 * Stand-in for a paged widget's change listener: scroll state changes, the selected position and
 * scroll progress.
 */
package widget

interface SelectionListener {
    fun onStateChanged(reason: Int)

    fun onSelected(reason: Int)

    fun onScrolled(level: Int, average: Float)
}
