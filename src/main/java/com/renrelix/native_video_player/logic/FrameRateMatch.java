/*
 * Chooses a display mode whose refresh rate suits the video's frame rate while keeping the current
 * resolution. preferredHz turns a frame rate into an ordered list of refresh rates. pick keeps
 * only the modes with the current mode's physical size and tries those rates in order. It returns
 * null when no switch is needed or none is possible.
 */
package com.renrelix.native_video_player.logic;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class FrameRateMatch {
    public static final FrameRateMatch INSTANCE = new FrameRateMatch();

    private FrameRateMatch() {
    }

    /**
     * Rates below 10 or above 120 return an empty list. Otherwise the first known rate within 0.5 picks the
     * list. For example, 23.5 is within 0.476 of 23.976 and gives 24 then 23.976, and 25 gives 50
     * then 25. Both 23.976 and 24 map to the same list, as do 29.97 and 30, and 59.94 and 60, so
     * overlapping windows give the same result. A rate such as 27 matches nothing.
     */
    public final List<Float> preferredHz(float videoFps) {
        if (videoFps < 10.0f || videoFps > 120.0f) {
            return CollectionsKt.emptyList();
        }
        return near(videoFps, 23.976f) ? CollectionsKt.listOf(new Float[]{24.0f, 23.976f}) : near(videoFps, 24.0f) ? CollectionsKt.listOf(new Float[]{24.0f, 23.976f}) : near(videoFps, 25.0f) ? CollectionsKt.listOf(new Float[]{50.0f, 25.0f}) : near(videoFps, 29.97f) ? CollectionsKt.listOf(new Float[]{59.94f, 60.0f, 29.97f, 30.0f}) : near(videoFps, 30.0f) ? CollectionsKt.listOf(new Float[]{59.94f, 60.0f, 29.97f, 30.0f}) : near(videoFps, 50.0f) ? CollectionsKt.listOf(Float.valueOf(50.0f)) : near(videoFps, 59.94f) ? CollectionsKt.listOf(new Float[]{59.94f, 60.0f}) : near(videoFps, 60.0f) ? CollectionsKt.listOf(new Float[]{59.94f, 60.0f}) : CollectionsKt.emptyList();
    }

    /**
     * The 0.5 tolerance is inclusive.
     */
    private final boolean near(float videoFps, float mode) {
        return Math.abs(videoFps - mode) <= 0.5f;
    }

    /**
     * Returns null when matching is disabled, when there are no modes, when the rate has no
     * preference, when currentModeId is not among the modes, or when the current mode has a
     * non-positive size.
     */
    public final DisplayModeOption pick(boolean enabled, float videoFps, List<DisplayModeOption> modes, int currentModeId) {
        DisplayModeOption displayModeOption;
        modes.getClass();
        if (!enabled || modes.isEmpty()) {
            return null;
        }
        List<Float> listPreferredHz = preferredHz(videoFps);
        if (listPreferredHz.isEmpty()) {
            return null;
        }
        Iterator<DisplayModeOption> it = modes.iterator();
        DisplayModeOption next = null;
        while (true) {
            if (!it.hasNext()) {
                displayModeOption = null;
                break;
            }
            displayModeOption = it.next();
            if (displayModeOption.getId() == currentModeId) {
                break;
            }
        }
        DisplayModeOption current = displayModeOption;
        if (current == null) {
            return null;
        }
        if (current.getPhysicalWidth() <= 0 || current.getPhysicalHeight() <= 0) {
            return null;
        }
        // Only modes with exactly the current physical width and height are considered, so the
        // resolution never changes.
        List<DisplayModeOption> sameSize = new ArrayList<>();
        for (DisplayModeOption candidate : modes) {
            if (candidate.getPhysicalWidth() == current.getPhysicalWidth() && candidate.getPhysicalHeight() == current.getPhysicalHeight()) {
                sameSize.add(candidate);
            }
        }
        // Rates are tried in preference order, and the first rate with any same-size match decides
        // the result.
        for (Float f : listPreferredHz) {
            float hz = f.floatValue();
            List<DisplayModeOption> matching = new ArrayList<>();
            for (DisplayModeOption candidate : sameSize) {
                // A mode matches within 0.1 Hz. A 23.976 Hz mode therefore also matches 24 (a gap
                // of 0.024), so a player already on 23.976 gets null for 24 fps video.
                if (Math.abs(candidate.getRefreshHz() - hz) <= 0.1f) {
                    matching.add(candidate);
                }
            }
            // Already on a matching mode: no switch needed.
            Iterator<DisplayModeOption> iterator = matching.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                if (iterator.next().getId() == currentModeId) {
                    return null;
                }
            }
            // The closest refresh rate wins. On a tie the mode found earlier in modes is kept,
            // because only a strictly smaller distance replaces it.
            Iterator<DisplayModeOption> it2 = matching.iterator();
            if (!it2.hasNext()) {
                next = null;
            } else {
                next = it2.next();
                if (it2.hasNext()) {
                    float bestDistance = Math.abs(next.getRefreshHz() - hz);
                    do {
                        DisplayModeOption candidate = it2.next();
                        float distance = Math.abs(candidate.getRefreshHz() - hz);
                        if (Float.compare(bestDistance, distance) > 0) {
                            next = candidate;
                            bestDistance = distance;
                        }
                    } while (it2.hasNext());
                }
            }
            if (next != null) {
                return next;
            }
        }
        // Reached when no same-size mode matches any preferred rate.
        return null;
    }
}
