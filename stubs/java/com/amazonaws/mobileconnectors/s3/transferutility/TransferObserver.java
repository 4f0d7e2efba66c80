/*
 * Stand-in for the AWS S3 transfer utility: one upload, which tells its listener how it ended.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

public class TransferObserver {
    private final int id;
    private TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    /** Runs on the main thread, after the caller has set its listener. */
    void finish(Exception error) {
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onStateChanged(id, TransferState.COMPLETED);
        } else {
            listener.onError(id, error);
        }
    }
}
