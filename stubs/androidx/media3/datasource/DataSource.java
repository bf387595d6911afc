/*
 * Stand-in for androidx.media3.datasource.DataSource (Media3): reads the bytes a DataSpec names.
 */
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
  /** Creates data sources. */
  interface Factory {
    DataSource createDataSource();
  }

  void addTransferListener(TransferListener transferListener);

  /**
   * Opens the source and returns the number of bytes that can be read, or C.LENGTH_UNSET when it
   * is not known.
   */
  long open(DataSpec dataSpec) throws IOException;

  /** Reads up to length bytes; returns C.RESULT_END_OF_INPUT at the end. */
  int read(byte[] buffer, int offset, int length) throws IOException;

  void close() throws IOException;
}
