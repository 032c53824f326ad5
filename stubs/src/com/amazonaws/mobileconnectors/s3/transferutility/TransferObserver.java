// Stand-in for the AWS SDK's TransferObserver (com.amazonaws.mobileconnectors.s3.transferutility):
// hands a transfer's events to its listener on the main thread.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.os.Handler;
import android.os.Looper;

public class TransferObserver {
    private final int id;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile TransferListener listener;

    TransferObserver(int id) {
        this.id = id;
    }

    public void setTransferListener(TransferListener listener) {
        this.listener = listener;
    }

    void state(final TransferState state) {
        // The listener is read when the posted task runs, so an event posted before any listener
        // is set is dropped.
        main.post(() -> { if (listener != null) listener.onStateChanged(id, state); });
    }

    void progress(final long current, final long total) {
        main.post(() -> { if (listener != null) listener.onProgressChanged(id, current, total); });
    }

    void error(final Exception e) {
        main.post(() -> { if (listener != null) listener.onError(id, e); });
    }
}
