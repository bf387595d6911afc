/*
 * Stand-in for androidx.media3.exoplayer.trackselection.DefaultTrackSelector (Media3): maps each
 * track group to the renderer of its type that supports it best, then picks per track type (video,
 * audio) one group and its tracks, following the Parameters: disabled types, overrides,
 * the video bitrate limit (lifted when nothing fits and exceedVideoConstraintsIfNecessary is set),
 * preferred audio language and role. The sources here carry no text tracks. A track counts as playable when its renderer handles it, or also when it only exceeds
 * the renderer's capabilities and exceedRendererCapabilitiesIfNecessary is set. The selections
 * come from the ExoTrackSelection.Factory given to the constructor.
 */
package androidx.media3.exoplayer.trackselection;

import android.content.Context;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.source.TrackGroupArray;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DefaultTrackSelector extends TrackSelector {

  /** TrackSelectionParameters plus the settings only this selector has. */
  public static final class Parameters extends TrackSelectionParameters {
    public static final Parameters DEFAULT = new Parameters.Builder().build();

    public final boolean exceedVideoConstraintsIfNecessary;
    public final boolean exceedRendererCapabilitiesIfNecessary;
    /**
     * These two flags and tunnelingEnabled are stored and compared but never read by selectTracks
     * here, while Media3 uses them when it gathers adaptive video tracks and configures renderers
     * for tunneling.
     */
    public final boolean allowVideoNonSeamlessAdaptiveness;
    public final boolean allowVideoMixedMimeTypeAdaptiveness;
    public final boolean tunnelingEnabled;

    private Parameters(Builder builder) {
      super(builder);
      exceedVideoConstraintsIfNecessary = builder.exceedVideoConstraintsIfNecessary;
      exceedRendererCapabilitiesIfNecessary = builder.exceedRendererCapabilitiesIfNecessary;
      allowVideoNonSeamlessAdaptiveness = builder.allowVideoNonSeamlessAdaptiveness;
      allowVideoMixedMimeTypeAdaptiveness = builder.allowVideoMixedMimeTypeAdaptiveness;
      tunnelingEnabled = builder.tunnelingEnabled;
    }

    @Override
    public Builder buildUpon() {
      return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
      if (!super.equals(o)) return false;
      Parameters p = (Parameters) o;
      return exceedVideoConstraintsIfNecessary == p.exceedVideoConstraintsIfNecessary
          && exceedRendererCapabilitiesIfNecessary == p.exceedRendererCapabilitiesIfNecessary
          && allowVideoNonSeamlessAdaptiveness == p.allowVideoNonSeamlessAdaptiveness
          && allowVideoMixedMimeTypeAdaptiveness == p.allowVideoMixedMimeTypeAdaptiveness
          && tunnelingEnabled == p.tunnelingEnabled;
    }

    @Override
    public int hashCode() {
      return super.hashCode();
    }

    public static final class Builder extends TrackSelectionParameters.Builder {
      private boolean exceedVideoConstraintsIfNecessary = true;
      private boolean exceedRendererCapabilitiesIfNecessary = true;
      private boolean allowVideoNonSeamlessAdaptiveness;
      private boolean allowVideoMixedMimeTypeAdaptiveness;
      private boolean tunnelingEnabled;

      public Builder() {}

      private Builder(Parameters initialValues) {
        super(initialValues);
        exceedVideoConstraintsIfNecessary = initialValues.exceedVideoConstraintsIfNecessary;
        exceedRendererCapabilitiesIfNecessary = initialValues.exceedRendererCapabilitiesIfNecessary;
        allowVideoNonSeamlessAdaptiveness = initialValues.allowVideoNonSeamlessAdaptiveness;
        allowVideoMixedMimeTypeAdaptiveness = initialValues.allowVideoMixedMimeTypeAdaptiveness;
        tunnelingEnabled = initialValues.tunnelingEnabled;
      }

      /** Takes the generic fields from parameters, keeping this selector's own settings. */
      Builder setTrackSelectionParameters(TrackSelectionParameters parameters) {
        set(parameters);
        return this;
      }

      public Builder setExceedVideoConstraintsIfNecessary(boolean exceed) {
        exceedVideoConstraintsIfNecessary = exceed;
        return this;
      }

      public Builder setExceedRendererCapabilitiesIfNecessary(boolean exceed) {
        exceedRendererCapabilitiesIfNecessary = exceed;
        return this;
      }

      public Builder setAllowVideoNonSeamlessAdaptiveness(boolean allow) {
        allowVideoNonSeamlessAdaptiveness = allow;
        return this;
      }

      public Builder setAllowVideoMixedMimeTypeAdaptiveness(boolean allow) {
        allowVideoMixedMimeTypeAdaptiveness = allow;
        return this;
      }

      public Builder setTunnelingEnabled(boolean enabled) {
        tunnelingEnabled = enabled;
        return this;
      }

      @Override
      public Builder setPreferredAudioRoleFlags(int preferredAudioRoleFlags) {
        super.setPreferredAudioRoleFlags(preferredAudioRoleFlags);
        return this;
      }

      @Override
      public Parameters build() {
        return new Parameters(this);
      }
    }
  }

  private final ExoTrackSelection.Factory trackSelectionFactory;
  private final Object lock = new Object();
  private Parameters parameters;

  public DefaultTrackSelector(Context context, ExoTrackSelection.Factory trackSelectionFactory) {
    // The context is ignored and Parameters.DEFAULT is used, while Media3 builds its default
    // parameters from the context, for example the display's viewport size.
    this.trackSelectionFactory = trackSelectionFactory;
    this.parameters = Parameters.DEFAULT;
  }

  @Override
  public Parameters getParameters() {
    synchronized (lock) {
      return parameters;
    }
  }

  public Parameters.Builder buildUponParameters() {
    return getParameters().buildUpon();
  }

  /** Applies parameters; generic TrackSelectionParameters keep this selector's own settings. */
  @Override
  public void setParameters(TrackSelectionParameters parameters) {
    Parameters newParameters = parameters instanceof Parameters
        ? (Parameters) parameters
        : getParameters().buildUpon().setTrackSelectionParameters(parameters).build();
    boolean changed;
    synchronized (lock) {
      changed = !newParameters.equals(this.parameters);
      this.parameters = newParameters;
    }
    if (changed) invalidate();
  }

  @Override
  public TrackSelectorResult selectTracks(RendererCapabilities[] renderers, TrackGroupArray trackGroups)
      throws ExoPlaybackException {
    Parameters params = getParameters();
    int groupCount = trackGroups.length;
    // Map each group to the renderer of its type with the best support.
    int[] groupRenderer = new int[groupCount];
    int[][] support = new int[groupCount][];
    for (int g = 0; g < groupCount; g++) {
      TrackGroup group = trackGroups.get(g);
      groupRenderer[g] = C.INDEX_UNSET;
      support[g] = new int[group.length];
      int bestScore = -1;
      for (int r = 0; r < renderers.length; r++) {
        if (renderers[r].getTrackType() != group.type) continue;
        int[] rendererSupport = new int[group.length];
        int score = 0;
        for (int t = 0; t < group.length; t++) {
          rendererSupport[t] = renderers[r].supportsFormat(group.getFormat(t)) & RendererCapabilities.FORMAT_SUPPORT_MASK;
          score = Math.max(score, rendererSupport[t]);
        }
        if (score > bestScore) {
          bestScore = score;
          groupRenderer[g] = r;
          support[g] = rendererSupport;
        }
      }
    }

    ExoTrackSelection.Definition[] definitions = new ExoTrackSelection.Definition[renderers.length];
    // Only video and audio are selected, while Media3 also selects text, image and other track
    // types.
    for (int trackType : new int[] {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO}) {
      if (params.disabledTrackTypes.contains(trackType)) continue;
      int chosenGroup = C.INDEX_UNSET;
      int[] chosenTracks = null;
      boolean overridden = false;
      for (int g = 0; g < groupCount && !overridden; g++) {
        TrackGroup group = trackGroups.get(g);
        TrackSelectionOverride override = params.overrides.get(group);
        if (group.type == trackType && override != null) {
          overridden = true;
          chosenGroup = g;
          chosenTracks = new int[override.trackIndices.size()];
          for (int i = 0; i < chosenTracks.length; i++) chosenTracks[i] = override.trackIndices.get(i);
        }
      }
      if (!overridden) {
        int[] choice = trackType == C.TRACK_TYPE_VIDEO ? chooseVideo(trackGroups, support, params)
            : chooseAudio(trackGroups, support, params);
        if (choice != null) {
          chosenGroup = choice[0];
          chosenTracks = new int[choice.length - 1];
          System.arraycopy(choice, 1, chosenTracks, 0, chosenTracks.length);
        }
      }
      if (chosenGroup == C.INDEX_UNSET || chosenTracks.length == 0) continue;
      int renderer = groupRenderer[chosenGroup];
      if (renderer == C.INDEX_UNSET || definitions[renderer] != null) continue;
      definitions[renderer] = new ExoTrackSelection.Definition(trackGroups.get(chosenGroup), chosenTracks);
    }
    ExoTrackSelection[] selections = trackSelectionFactory.createTrackSelections(definitions, getBandwidthMeter());

    List<Tracks.Group> groups = new ArrayList<>();
    for (int g = 0; g < groupCount; g++) {
      TrackGroup group = trackGroups.get(g);
      boolean[] selected = new boolean[group.length];
      int renderer = groupRenderer[g];
      ExoTrackSelection selection = renderer == C.INDEX_UNSET ? null : selections[renderer];
      if (selection != null && selection.getTrackGroup() == group) {
        for (int t = 0; t < group.length; t++) selected[t] = selection.indexOf(t) != C.INDEX_UNSET;
      }
      // Adaptive support is taken as group.length > 1 here, while Media3 asks the mapped renderer
      // whether it can adapt between the group's tracks.
      groups.add(new Tracks.Group(group, group.length > 1, support[g], selected));
    }
    return new TrackSelectorResult(selections, new Tracks(groups));
  }

  private static boolean isPlayable(int formatSupport, Parameters params) {
    return formatSupport == C.FORMAT_HANDLED
        || (params.exceedRendererCapabilitiesIfNecessary && formatSupport == C.FORMAT_EXCEEDS_CAPABILITIES);
  }

  /** {group, tracks...} for video, or null. */
  private static int[] chooseVideo(TrackGroupArray trackGroups, int[][] support, Parameters params) {
    int bestGroup = C.INDEX_UNSET;
    int bestBitrate = -1;
    List<Integer> bestTracks = null;
    int fallbackGroup = C.INDEX_UNSET;
    int fallbackTrack = C.INDEX_UNSET;
    int fallbackBitrate = Integer.MAX_VALUE;
    for (int g = 0; g < trackGroups.length; g++) {
      TrackGroup group = trackGroups.get(g);
      if (group.type != C.TRACK_TYPE_VIDEO) continue;
      List<Integer> withinLimits = new ArrayList<>();
      int groupBest = -1;
      for (int t = 0; t < group.length; t++) {
        if (!isPlayable(support[g][t], params)) continue;
        Format format = group.getFormat(t);
        int bitrate = format.bitrate == Format.NO_VALUE ? 0 : format.bitrate;
        // Only maxVideoBitrate is checked, while Media3 also applies the width, height and
        // frame-rate limits and the viewport constraints from the parameters.
        if (bitrate <= params.maxVideoBitrate) {
          withinLimits.add(t);
          groupBest = Math.max(groupBest, bitrate);
        } else if (bitrate < fallbackBitrate) {
          fallbackBitrate = bitrate;
          fallbackGroup = g;
          fallbackTrack = t;
        }
      }
      if (!withinLimits.isEmpty() && groupBest > bestBitrate) {
        bestBitrate = groupBest;
        bestGroup = g;
        bestTracks = withinLimits;
      }
    }
    if (bestGroup != C.INDEX_UNSET) return toChoice(bestGroup, bestTracks);
    if (fallbackGroup != C.INDEX_UNSET && params.exceedVideoConstraintsIfNecessary) {
      return new int[] {fallbackGroup, fallbackTrack};
    }
    return null;
  }

  /** {group, track} for audio, or null: preferred language first, then role, channels and bitrate. */
  private static int[] chooseAudio(TrackGroupArray trackGroups, int[][] support, Parameters params) {
    int bestGroup = C.INDEX_UNSET;
    int bestTrack = C.INDEX_UNSET;
    long bestScore = -1;
    for (int g = 0; g < trackGroups.length; g++) {
      TrackGroup group = trackGroups.get(g);
      if (group.type != C.TRACK_TYPE_AUDIO) continue;
      for (int t = 0; t < group.length; t++) {
        if (!isPlayable(support[g][t], params)) continue;
        Format format = group.getFormat(t);
        long score = (languageMatches(format.language, params.preferredAudioLanguages) ? 1L << 50 : 0)
            + ((format.roleFlags & params.preferredAudioRoleFlags) != 0 ? 1L << 49 : 0)
            + ((long) Math.max(format.channelCount, 0) << 32)
            + Math.max(format.bitrate, 0);
        if (score > bestScore) {
          bestScore = score;
          bestGroup = g;
          bestTrack = t;
        }
      }
    }
    // Only one audio track is returned, while Media3 can hand several tracks of one group to an
    // adaptive selection.
    return bestGroup == C.INDEX_UNSET ? null : new int[] {bestGroup, bestTrack};
  }

  /** True when language equals a preferred one or shares its primary subtag ("en" and "en-US"). */
  private static boolean languageMatches(String language, List<String> preferred) {
    if (language == null) return false;
    String lang = language.toLowerCase(Locale.ROOT);
    for (String wanted : preferred) {
      String w = wanted.toLowerCase(Locale.ROOT);
      // An exact language match scores no higher than a shared primary subtag here, while Media3
      // ranks an exact match above a partial one.
      if (lang.equals(w) || lang.split("[-_]")[0].equals(w.split("[-_]")[0])) return true;
    }
    return false;
  }

  private static int[] toChoice(int group, List<Integer> tracks) {
    int[] choice = new int[tracks.size() + 1];
    choice[0] = group;
    for (int i = 0; i < tracks.size(); i++) choice[i + 1] = tracks.get(i);
    return choice;
  }
}
