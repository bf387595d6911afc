/*
 * Stand-in for androidx.media3.common.TrackSelectionParameters (Media3): the constraints and
 * preferences the track selector applies (video bitrate limit, preferred languages and roles, forced
 * track overrides and disabled track types).
 */
package androidx.media3.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrackSelectionParameters {
  public static final TrackSelectionParameters DEFAULT = new Builder().build();

  public final int maxVideoBitrate;
  public final List<String> preferredAudioLanguages;
  public final int preferredAudioRoleFlags;
  public final List<String> preferredTextLanguages;
  /** Forced selections, keyed by the track group they apply to. */
  public final Map<TrackGroup, TrackSelectionOverride> overrides;
  public final Set<Integer> disabledTrackTypes;

  protected TrackSelectionParameters(Builder builder) {
    maxVideoBitrate = builder.maxVideoBitrate;
    preferredAudioLanguages = Collections.unmodifiableList(new ArrayList<>(builder.preferredAudioLanguages));
    preferredAudioRoleFlags = builder.preferredAudioRoleFlags;
    preferredTextLanguages = Collections.unmodifiableList(new ArrayList<>(builder.preferredTextLanguages));
    overrides = Collections.unmodifiableMap(new LinkedHashMap<>(builder.overrides));
    disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabledTrackTypes));
  }

  public Builder buildUpon() {
    return new Builder(this);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || o.getClass() != getClass()) return false;
    TrackSelectionParameters p = (TrackSelectionParameters) o;
    return maxVideoBitrate == p.maxVideoBitrate && preferredAudioRoleFlags == p.preferredAudioRoleFlags
        && preferredAudioLanguages.equals(p.preferredAudioLanguages)
        && preferredTextLanguages.equals(p.preferredTextLanguages)
        && overrides.equals(p.overrides) && disabledTrackTypes.equals(p.disabledTrackTypes);
  }

  @Override
  public int hashCode() {
    return ((maxVideoBitrate * 31 + overrides.hashCode()) * 31 + disabledTrackTypes.hashCode()) * 31
        + preferredAudioLanguages.hashCode();
  }

  public static class Builder {
    private int maxVideoBitrate = Integer.MAX_VALUE;
    private List<String> preferredAudioLanguages = new ArrayList<>();
    private int preferredAudioRoleFlags;
    private List<String> preferredTextLanguages = new ArrayList<>();
    private HashMap<TrackGroup, TrackSelectionOverride> overrides = new LinkedHashMap<>();
    private HashSet<Integer> disabledTrackTypes = new HashSet<>();

    public Builder() {}

    protected Builder(TrackSelectionParameters initialValues) {
      set(initialValues);
    }

    /** Copies every field of parameters into this builder. */
    protected void set(TrackSelectionParameters parameters) {
      maxVideoBitrate = parameters.maxVideoBitrate;
      preferredAudioLanguages = new ArrayList<>(parameters.preferredAudioLanguages);
      preferredAudioRoleFlags = parameters.preferredAudioRoleFlags;
      preferredTextLanguages = new ArrayList<>(parameters.preferredTextLanguages);
      overrides = new LinkedHashMap<>(parameters.overrides);
      disabledTrackTypes = new HashSet<>(parameters.disabledTrackTypes);
    }

    public Builder setMaxVideoBitrate(int maxVideoBitrate) {
      this.maxVideoBitrate = maxVideoBitrate;
      return this;
    }

    /** Lifts the viewport limit on the video size; these parameters never set one. */
    public Builder clearViewportSizeConstraints() {
      // Media3 instead resets the viewport width and height to Integer.MAX_VALUE and allows the
      // orientation to change.
      return this;
    }

    /** A null language clears the preference. */
    public Builder setPreferredAudioLanguage(String preferredAudioLanguage) {
      // The code is kept exactly as given, whereas Media3 normalizes language codes when they are
      // set.
      preferredAudioLanguages = new ArrayList<>();
      if (preferredAudioLanguage != null) preferredAudioLanguages.add(preferredAudioLanguage);
      return this;
    }

    public Builder setPreferredAudioRoleFlags(int preferredAudioRoleFlags) {
      this.preferredAudioRoleFlags = preferredAudioRoleFlags;
      return this;
    }

    public Builder setPreferredTextLanguage(String preferredTextLanguage) {
      // As with audio, the code is stored without the normalization Media3 applies to text
      // languages.
      preferredTextLanguages = new ArrayList<>();
      if (preferredTextLanguage != null) preferredTextLanguages.add(preferredTextLanguage);
      return this;
    }

    /** Replaces every override of the same track type with this one. */
    public Builder setOverrideForType(TrackSelectionOverride override) {
      clearOverridesOfType(override.getType());
      overrides.put(override.mediaTrackGroup, override);
      return this;
    }

    public Builder clearOverrides() {
      overrides.clear();
      return this;
    }

    public Builder clearOverridesOfType(int trackType) {
      Iterator<TrackSelectionOverride> it = overrides.values().iterator();
      while (it.hasNext()) {
        if (it.next().getType() == trackType) it.remove();
      }
      return this;
    }

    public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
      if (disabled) disabledTrackTypes.add(trackType); else disabledTrackTypes.remove(trackType);
      return this;
    }

    public TrackSelectionParameters build() {
      return new TrackSelectionParameters(this);
    }
  }
}
