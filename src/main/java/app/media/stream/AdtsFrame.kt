package app.media.stream

/**
 * ADTS フレーム 1 つ分: バッファ内のペイロード位置、PTS (マイクロ秒、先頭フレームから)、ペイロードのサイズ。
 */
data class AdtsFrame(
    val payloadOffset: Int,
    val pts: Long,
    val size: Int
)
