/*
 * Stand-in for androidx.media3.datasource.DefaultDataSource (Media3): reads local files itself
 * (file: URIs and plain paths) and hands every other URI to the base data source, normally the
 * HTTP one. Media3's asset, content, raw-resource, data and UDP sources are not reproduced.
 */
package androidx.media3.datasource;

import android.content.Context;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class DefaultDataSource implements DataSource {
  public static final class Factory implements DataSource.Factory {
    private final Context context;
    private final DataSource.Factory baseDataSourceFactory;

    public Factory(Context context, DataSource.Factory baseDataSourceFactory) {
      this.context = context.getApplicationContext();
      this.baseDataSourceFactory = baseDataSourceFactory;
    }

    @Override
    public DefaultDataSource createDataSource() {
      return new DefaultDataSource(context, baseDataSourceFactory.createDataSource());
    }
  }

  private final DataSource baseDataSource;
  private final List<TransferListener> listeners = new ArrayList<>();
  private DataSource fileDataSource;
  private DataSource dataSource;

  public DefaultDataSource(Context context, DataSource baseDataSource) {
    // The context is ignored in this stub; Media3 keeps the application context to build its
    // asset, content and raw-resource sources.
    this.baseDataSource = baseDataSource;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    listeners.add(transferListener);
    baseDataSource.addTransferListener(transferListener);
    if (fileDataSource != null) fileDataSource.addTransferListener(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // Opening again while a source is still open is not checked here; Media3 fails with
    // IllegalStateException.
    String scheme = dataSpec.uri.getScheme();
    if (scheme == null || scheme.isEmpty() || "file".equals(scheme)) {
      if (fileDataSource == null) {
        fileDataSource = new FileDataSource();
        for (TransferListener listener : listeners) fileDataSource.addTransferListener(listener);
      }
      dataSource = fileDataSource;
    } else {
      dataSource = baseDataSource;
    }
    return dataSource.open(dataSpec);
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    return dataSource.read(buffer, offset, length);
  }

  @Override
  public void close() throws IOException {
    if (dataSource != null) {
      try {
        dataSource.close();
      } finally {
        dataSource = null;
      }
    }
  }
}
