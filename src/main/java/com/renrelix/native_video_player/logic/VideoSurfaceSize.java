/*
 * Computes a larger buffer size for HDR rendering, enlarging the viewport uniformly while staying
 * within the size limits, MAX_SIDE per side and MAX_PIXELS in total. It returns null when HDR is
 * off, when any dimension is non-positive, or when no enlargement is possible.
 */
package com.renrelix.native_video_player.logic;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class VideoSurfaceSize {
    public static final long MAX_PIXELS = 33177600;
    public static final int MAX_SIDE = 8192;
    public static final VideoSurfaceSize INSTANCE = new VideoSurfaceSize();

    private VideoSurfaceSize() {
    }

    public final VideoSurfaceBuffer forContrast(boolean useHdr, int viewportWidth, int viewportHeight, int videoWidth, int videoHeight, int maximumWidth, int maximumHeight) {
        if (!useHdr) {
            return null;
        }
        int[] sides = {viewportHeight, videoWidth, videoHeight, maximumWidth, maximumHeight};
        int smallest = viewportWidth;
        for (int i = 0; i < 5; i++) {
            int side = sides[i];
            if (side < smallest) {
                smallest = side;
            }
        }
        // Any non-positive dimension gives null, which also keeps the divisions below from
        // dividing by zero.
        if (smallest <= 0) {
            return null;
        }
        // Swap the limits when their orientation differs from the video's.
        int limitWidth = maximumWidth;
        int limitHeight = maximumHeight;
        // For example, limits of 2160x3840 with a landscape video become 3840x2160.
        if ((maximumWidth > maximumHeight) != (videoWidth > videoHeight)) {
            limitWidth = maximumHeight;
            limitHeight = maximumWidth;
        }
        // The scale is the smallest of four bounds: limit over video per side, capped limit over
        // viewport per side, and a pixel budget of sqrt(MAX_PIXELS / viewport area). For example,
        // a 1280x720 viewport, 1920x1080 video and 3840x2160 limits give bounds of 2, 3 and 6, so
        // the scale is 2, and the buffer is 2560x1440.
        double scale = Math.min(Math.min((double) limitWidth / videoWidth, (double) limitHeight / videoHeight), (double) Math.min(MAX_SIDE, limitWidth) / viewportWidth);
        double finalScale = Math.min(Math.min(scale, (double) Math.min(MAX_SIDE, limitHeight) / viewportHeight), Math.sqrt(MAX_PIXELS / ((double) viewportWidth * viewportHeight)));
        // A scale of 1 or less would not enlarge anything, so no buffer is returned. This is the
        // case whenever the limits equal the video size.
        if (finalScale <= 1.0d) {
            return null;
        }
        int width = RangesKt.coerceIn(MathKt.roundToInt(viewportWidth * finalScale), 1, Math.min(limitWidth, MAX_SIDE));
        int height = RangesKt.coerceIn(MathKt.roundToInt(finalScale * viewportHeight), 1, Math.min(limitHeight, MAX_SIDE));
        // The product is taken in long, and the pixel budget is checked again after rounding.
        if ((long) width * height > MAX_PIXELS) {
            return null;
        }
        return new VideoSurfaceBuffer(width, height);
    }
}
