/*
 * Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory (Media3): builds the
 * source for a media item. Media3 picks DASH, HLS, SmoothStreaming or RTSP by the URI; this
 * stand-in has only the progressive source, which it uses for every item.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

public final class DefaultMediaSourceFactory implements MediaSource.Factory {
  private final DataSource.Factory dataSourceFactory;
  private LoadErrorHandlingPolicy loadErrorHandlingPolicy = new DefaultLoadErrorHandlingPolicy();

  public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
    this.dataSourceFactory = dataSourceFactory;
  }

  /** Not kept: the progressive stand-in source never meets protected media. */
  @Override
  public DefaultMediaSourceFactory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
    return this;
  }

  @Override
  public DefaultMediaSourceFactory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    return this;
  }

  @Override
  public int[] getSupportedTypes() {
    return new int[] {C.CONTENT_TYPE_OTHER};
  }

  @Override
  public MediaSource createMediaSource(MediaItem mediaItem) {
    if (mediaItem.localConfiguration == null) throw new IllegalArgumentException("The media item has no URI");
    return new ProgressiveMediaSource(mediaItem, dataSourceFactory, loadErrorHandlingPolicy);
  }
}
