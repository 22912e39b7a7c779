/*
 * Downloads one URL into a file under a base directory and reports the outcome to a weakly held
 * Handler. run copies a 200 response body into the file in 4 KB chunks. On a timeout or I/O error
 * during that copy, it removes itself from HTTPQueue and enqueues itself again, at most three
 * times; otherwise it sends message 1 for success or 0 for failure and drops the Handler. The open
 * input stream is kept in a field, so HTTPQueue.dequeue can close it through closeConnection while
 * a copy is running.
 */
package com.draledor.mocospace.android.presentation.views.threading;

import android.os.Handler;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HTTPThread implements Runnable {
    private static final String LOG_TAG = HTTPThread.class.getSimpleName();
    /**
     * Caps the re-enqueues after a copy failure; numRetries keeps counting across runs of the same
     * instance.
     */
    private static final int MAX_RETRIES = 3;

    private String mUrl;
    private String mLocal;
    private String mBaseDir;
    private boolean mError = false;
    /**
     * Weak, so a queued download does not keep the receiving Handler reachable; cleared once the
     * final result is sent.
     */
    private WeakReference<Handler> mHandler;

    // Set to a member variable so close() can be called when the task is
    // cancelled, i.e., inside HTTPQueue.dequeue()
    private InputStream currentInput;

    private int numRetries = 0;

    public HTTPThread(String url, String local, Handler handler, String baseDir) {
        mUrl = url;
        mLocal = local;
        mHandler = new WeakReference<Handler>(handler);
        mBaseDir = baseDir;
    }

    public void closeConnection() {
        if (currentInput != null) {
            try {
                currentInput.close();
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    public void run() {
        HttpURLConnection conn;
        FileOutputStream fos = null;
        boolean downloadSuccessful = false;
        boolean retry = false;
        // Example: base dir "/cache" and local "a.png" give "/cache/a.png".
        String filepath = String.format("%s/%s", mBaseDir, mLocal);
        try {
            //open output stream first so if we have issues created empty file..
            fos = new FileOutputStream(filepath);
            URL request = new URL(mUrl);

            conn = (HttpURLConnection) request.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Reset on each run, because a retried instance still holds the previous attempt's
            // closed stream.
            currentInput = null;
            // Only a 200 response is copied; any other status is logged, its error stream drained,
            // and the task reports failure without retry, leaving the empty file it already
            // created.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                try {
                    currentInput = conn.getInputStream();

                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = currentInput.read(buffer)) != -1) {
                        fos.write(buffer, 0, n);
                    }
                    downloadSuccessful = true;
                } catch (SocketTimeoutException ex) {
                    Log.w(LOG_TAG, "Connection timed out unexpectedly - ignoring.");
                    // A timeout is retryable; the partial file is overwritten on the next run
                    // because FileOutputStream is opened without append.
                    retry = true;
                } catch (IOException exception) {
                    Log.w(LOG_TAG, "Could not finish retrieving data: " + exception.getMessage());
                    drainConnectionOnError(conn);
                    retry = true;
                } finally {
                    if (currentInput != null) {
                        currentInput.close();
                    }

                    // Closed after flushing here; the outer finally closes it again, which
                    // FileOutputStream treats as a no-op.
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                }
            } else {
                Log.w(LOG_TAG,
                        String.format("Received %d error while retrieving image - skipping",
                                conn.getResponseCode()));
                drainConnectionOnError(conn);
            }
        } catch (FileNotFoundException exception) {
            Log.e(LOG_TAG, "Could not open path for writing: " + filepath);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // closes the file when no copy ran, as after an error status or a failed connection
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Removing its own map entry first is what lets the enqueue below succeed, since
            // enqueue skips ids already present.
            HTTPQueue.dequeue(this);
            // Example: after the third retry numRetries is 3, so a fourth failure falls through
            // and sends 0.
            if (retry && numRetries < MAX_RETRIES) {
                numRetries++;
                HTTPQueue.enqueue(this);
            } else {
                Handler h = getHandler();
                if (h != null) {
                    h.sendEmptyMessage(downloadSuccessful ? 1 : 0);
                }
                mHandler = null;
            }
        }
    }

    /**
     * Reads the error body to its end and closes it, discarding the bytes; a null error stream is
     * skipped.
     */
    private void drainConnectionOnError(HttpURLConnection conn) {
        InputStream es = conn.getErrorStream();
        if (es != null) {
            // try to drain the error stream
            try {
                byte[] buffer = new byte[512];
                while ((es.read(buffer)) != -1) {
                    // do nothing.
                }
                es.close();
            } catch (IOException ex) {
                Log.w(LOG_TAG, "Unexpected error draining error stream", ex);
            }
        }
    }

    public boolean hasError() {
        return mError;
    }

    public void setHandler(Handler handler) {
        mHandler = new WeakReference<Handler>(handler);
    }

    public Handler getHandler() {
        return mHandler != null ? mHandler.get() : null;
    }

    /**
     * The URL's int hash widened to long; HTTPQueue keys its map by this value.
     */
    public long getId() {
        return mUrl.hashCode();
    }

    public String getUrl() {
        return mUrl;
    }

}
