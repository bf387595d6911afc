/*
 * Stand-in for androidx.media3.datasource.TransferListener (Media3): hears the transfers of a
 * data source (used by the bandwidth meter).
 */
package androidx.media3.datasource;

public interface TransferListener {
  void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork);

  void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytesTransferred);

  void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork);
}
