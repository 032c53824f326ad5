// Stand-in for the AWS SDK's TransferUtility (com.amazonaws.mobileconnectors.s3.transferutility): an
// upload sends the file with a plain HTTP PUT to the S3 URL of bucket and key, on a thread of its own,
// and reports IN_PROGRESS, then COMPLETED or FAILED.
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;

import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

public class TransferUtility {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final AmazonS3Client s3;

    public TransferUtility(AmazonS3Client s3, Context context) {
        this.s3 = s3;
    }

    /**
     * Progress is reported once, as the whole length after the reply arrives, whereas the SDK
     * reports it while bytes are being sent.
     */
    public TransferObserver upload(String bucket, String key, final File file) {
        final TransferObserver observer = new TransferObserver(IDS.incrementAndGet());
        final String url = s3.getUrl(bucket, key);
        observer.state(TransferState.IN_PROGRESS);
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("PUT");
                c.setDoOutput(true);
                c.setFixedLengthStreamingMode(file.length());
                try (InputStream in = new FileInputStream(file); OutputStream out = c.getOutputStream()) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                }
                int code = c.getResponseCode();
                c.disconnect();
                if (code / 100 != 2) throw new IOException("PUT " + url + ": HTTP " + code);
                observer.progress(file.length(), file.length());
                observer.state(TransferState.COMPLETED);
            } catch (Exception e) {
                observer.error(e);
                observer.state(TransferState.FAILED);
            }
        }).start();
        return observer;
    }
}
