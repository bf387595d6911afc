/*
 * Stand-in for androidx.media3.datasource.DefaultHttpDataSource (Media3): reads an http(s) URI
 * with HttpURLConnection, using the factory's user agent and timeouts. Redirects are followed
 * here (up to 20), across http and https only when allowed. Only GET requests are made, so the
 * keep-POST-on-302 setting is taken without effect. A status outside 2xx fails the open with
 * ERROR_CODE_IO_BAD_HTTP_STATUS.
 */
package androidx.media3.datasource;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class DefaultHttpDataSource implements DataSource {
  public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
  public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;
  private static final int MAX_REDIRECTS = 20;

  /** Builds DefaultHttpDataSource instances that share these settings. */
  public static final class Factory implements DataSource.Factory {
    private String userAgent;
    private boolean allowCrossProtocolRedirects;
    private int connectTimeoutMs = DEFAULT_CONNECT_TIMEOUT_MILLIS;
    private int readTimeoutMs = DEFAULT_READ_TIMEOUT_MILLIS;

    public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
    public Factory setAllowCrossProtocolRedirects(boolean allow) { this.allowCrossProtocolRedirects = allow; return this; }
    public Factory setKeepPostFor302Redirects(boolean keep) { return this; }
    public Factory setConnectTimeoutMs(int connectTimeoutMs) { this.connectTimeoutMs = connectTimeoutMs; return this; }
    public Factory setReadTimeoutMs(int readTimeoutMs) { this.readTimeoutMs = readTimeoutMs; return this; }

    @Override
    public DefaultHttpDataSource createDataSource() {
      return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects);
    }
  }

  private final String userAgent;
  private final int connectTimeoutMs;
  private final int readTimeoutMs;
  private final boolean allowCrossProtocolRedirects;
  private final List<TransferListener> listeners = new ArrayList<>();
  private DataSpec dataSpec;
  private HttpURLConnection connection;
  private InputStream inputStream;
  private long bytesRemaining;
  private boolean opened;

  private DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
    this.userAgent = userAgent;
    this.connectTimeoutMs = connectTimeoutMs;
    this.readTimeoutMs = readTimeoutMs;
    this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
  }

  @Override
  public void addTransferListener(TransferListener transferListener) {
    listeners.add(transferListener);
  }

  @Override
  public long open(DataSpec dataSpec) throws IOException {
    // Listeners never get onTransferInitializing in this stub; Media3 calls it before connecting.
    this.dataSpec = dataSpec;
    int responseCode;
    try {
      URL url = new URL(dataSpec.uri.toString());
      for (int redirects = 0; ; redirects++) {
        connection = connect(url, dataSpec);
        responseCode = connection.getResponseCode();
        if (responseCode < 300 || responseCode > 308 || responseCode == 304 || responseCode == 305 || responseCode == 306) break;
        String location = connection.getHeaderField("Location");
        connection.disconnect();
        if (location == null || redirects >= MAX_REDIRECTS) {
          throw new DataSourceException("Redirect failed: " + responseCode, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        URL next = new URL(url, location);
        // Any protocol is followed once cross-protocol redirects are allowed; Media3 also rejects
        // a redirect to a protocol other than http or https.
        if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
          throw new DataSourceException("Disallowed cross-protocol redirect (" + url.getProtocol() + " to "
              + next.getProtocol() + ")", PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
        url = next;
      }
    } catch (SocketTimeoutException e) {
      closeConnection();
      throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
    } catch (IOException e) {
      throw openFailure(e);
    }
    if (responseCode < 200 || responseCode > 299) {
      closeConnection();
      // A 416 is always a failure here; Media3 opens an empty read when the position equals the
      // document size given in Content-Range.
      if (responseCode == 416 && dataSpec.position > 0) {
        throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
      }
      // This stub throws a plain DataSourceException carrying the code only in its message; Media3
      // throws InvalidResponseCodeException with the response code, headers and body.
      throw new DataSourceException("Response code: " + responseCode, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
    }
    // A server that ignores the range answers 200 with the whole body; the start is skipped here.
    long bytesToSkip = responseCode == 200 ? dataSpec.position : 0;
    long contentLength = connection.getContentLengthLong();
    if (dataSpec.length != C.LENGTH_UNSET) {
      bytesRemaining = dataSpec.length;
    } else {
      bytesRemaining = contentLength < 0 ? C.LENGTH_UNSET : contentLength - bytesToSkip;
    }
    try {
      inputStream = connection.getInputStream();
      while (bytesToSkip > 0) {
        long skipped = inputStream.skip(bytesToSkip);
        if (skipped <= 0) {
          if (inputStream.read() < 0) throw new DataSourceException(PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE);
          skipped = 1;
        }
        bytesToSkip -= skipped;
      }
    } catch (IOException e) {
      throw openFailure(e);
    }
    opened = true;
    for (TransferListener listener : listeners) listener.onTransferStart(this, dataSpec, true);
    return bytesRemaining;
  }

  /** Drops the connection; a DataSourceException stays as it is, another IOException fails the connection. */
  private DataSourceException openFailure(IOException e) {
    closeConnection();
    return e instanceof DataSourceException ? (DataSourceException) e
        : new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
  }

  private HttpURLConnection connect(URL url, DataSpec dataSpec) throws IOException {
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setConnectTimeout(connectTimeoutMs);
    c.setReadTimeout(readTimeoutMs);
    c.setInstanceFollowRedirects(false);
    if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
    if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
      String range = "bytes=" + dataSpec.position + "-";
      if (dataSpec.length != C.LENGTH_UNSET) range += (dataSpec.position + dataSpec.length - 1);
      c.setRequestProperty("Range", range);
    }
    c.setRequestProperty("Accept-Encoding", "identity");
    c.connect();
    return c;
  }

  @Override
  public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) return 0;
    if (bytesRemaining == 0) return C.RESULT_END_OF_INPUT;
    int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(length, bytesRemaining);
    int read;
    try {
      read = inputStream.read(buffer, offset, toRead);
    } catch (SocketTimeoutException e) {
      throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT);
    } catch (IOException e) {
      throw new DataSourceException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
    }
    if (read < 0) return C.RESULT_END_OF_INPUT;
    if (bytesRemaining != C.LENGTH_UNSET) bytesRemaining -= read;
    for (TransferListener listener : listeners) listener.onBytesTransferred(this, dataSpec, true, read);
    return read;
  }

  @Override
  public void close() throws IOException {
    try {
      if (inputStream != null) inputStream.close();
    } catch (IOException e) {
      // The connection is dropped below in any case.
    } finally {
      inputStream = null;
      closeConnection();
      if (opened) {
        opened = false;
        for (TransferListener listener : listeners) listener.onTransferEnd(this, dataSpec, true);
      }
    }
  }

  private void closeConnection() {
    if (connection != null) {
      connection.disconnect();
      connection = null;
    }
  }
}
