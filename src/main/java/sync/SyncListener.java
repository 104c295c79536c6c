package sync;

/**
 * Hears how a cloud sync run goes (CloudSync): its start, its end or failure, and whether it is
 * uploading or downloading.
 */
public interface SyncListener {
    void onSyncBegin();

    void onSyncDone();

    void onSyncError();

    void onUploadState(boolean uploading);

    void onDownloadState(boolean downloading);
}
