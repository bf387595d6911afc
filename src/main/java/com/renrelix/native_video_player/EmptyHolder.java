/*
 * Declares an empty final class with no fields or behavior.
 */
package com.renrelix.native_video_player;

public final class EmptyHolder {
}
