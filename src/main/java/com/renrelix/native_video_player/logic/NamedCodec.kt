/*
 * A decoder known by its name only, which is all CodecOrder needs to order decoders.
 */
package com.renrelix.native_video_player.logic

data class NamedCodec(val name: String)
