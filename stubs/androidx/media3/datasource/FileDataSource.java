/*
 * Stand-in for androidx.media3.datasource.FileDataSource (Media3): reads a local file.
 */
package androidx.media3.datasource;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public final class FileDataSource implements DataSource {
  private final List<TransferListener> listeners = new ArrayList<>();
  private RandomAccessFile file;
  private DataSpec dataSpec;
  private long bytesRemaining;

  @Override
  public void addTransferListener(TransferListener transferListener) {
    listeners.add(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    this.dataSpec = dataSpec;
    Uri uri = dataSpec.uri;
    String path = uri.getPath();
    if (path == null) throw new DataSourceException("No file path in " + uri, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
    try {
      file = new RandomAccessFile(path, "r");
    } catch (FileNotFoundException e) {
      // Every failure in this stub is a plain DataSourceException, while Media3's FileDataSource
      // throws its subclass FileDataSource.FileDataSourceException, so a catch of
      // DataSourceException fits both.
      throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
    } catch (SecurityException e) {
      throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
    }
    if (dataSpec.position > file.length()) {
      throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
    }
    file.seek(dataSpec.position);
    bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? file.length() - dataSpec.position : dataSpec.length;
    for (TransferListener listener : listeners) listener.onTransferStart(this, dataSpec, false);
    return bytesRemaining;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
    // An IOException from this read passes through unwrapped here, whereas Media3 wraps it in a
    // FileDataSourceException.
    int read = file.read(buffer, offset, (int) Math.min(bytesRemaining, length));
    if (read < 0) return C.RESULT_END_OF_INPUT;
    bytesRemaining -= read;
    for (TransferListener listener : listeners) listener.onBytesTransferred(this, dataSpec, false, read);
    return read;
  }

  @Override
  public void close() throws IOException {
    RandomAccessFile opened = file;
    file = null;
    if (opened != null) {
      opened.close();
      for (TransferListener listener : listeners) listener.onTransferEnd(this, dataSpec, false);
    }
  }
}
