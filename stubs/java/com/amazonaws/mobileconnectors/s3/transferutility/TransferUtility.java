/*
 * Stand-in for the AWS S3 transfer utility (a storage service). An upload really sends the file's
 * bytes with a PUT to the client's endpoint, <bucket>/<key>, on a worker thread, and reports
 * COMPLETED or the error on the main thread.
 */
package com.amazonaws.mobileconnectors.s3.transferutility;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

public class TransferUtility {
    private static int nextId = 1;
    private final AmazonS3Client client;

    public TransferUtility(AmazonS3Client client, Context context) {
        this.client = client;
    }

    public TransferObserver upload(final String bucket, final String key, final File file,
            final ObjectMetadata metadata, final CannedAccessControlList acl) {
        final TransferObserver observer = new TransferObserver(nextId++);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    byte[] body = Files.readAllBytes(file.toPath());
                    // This PUT goes out unsigned, while the AWS SDK signs each request with the
                    // credentials behind the client.
                    HttpURLConnection put = (HttpURLConnection) new URL(client.endpoint + bucket + "/" + key).openConnection();
                    put.setRequestMethod("PUT");
                    put.setDoOutput(true);
                    put.setRequestProperty("Content-Type", metadata.getContentType());
                    put.setRequestProperty("x-amz-acl", acl.toString());
                    OutputStream out = put.getOutputStream();
                    out.write(body);
                    out.close();
                    if (put.getResponseCode() != 200) {
                        error = new IOException("Upload of " + key + " answered " + put.getResponseCode());
                    }
                } catch (IOException e) {
                    error = e;
                }
                final Exception result = error;
                // Only the end of a transfer is reported, as COMPLETED or the error; the real
                // utility also reports progress and states such as IN_PROGRESS.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        observer.finish(result);
                    }
                });
            }
        }.start();
        return observer;
    }
}
