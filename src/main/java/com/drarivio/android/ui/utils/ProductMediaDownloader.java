/*
 * Downloads a product's media file over HTTP into the app's private "documents" folder and hands
 * back a content URI for it. download starts a background DownloadTask, which follows redirects
 * itself, streams the body to disk and posts progress to whichever ProgressBar was most recently
 * passed in. Only one task runs at a time: a later download call while one is active only moves
 * the progress bar and the success listener to the new caller. Results reach the caller on the
 * main thread through the success listener given per call or the failure listener fixed at
 * construction.
 */
package com.drarivio.android.ui.utils;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import com.drarivio.sdk.entities.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ProductMediaDownloader {
    public interface OnSuccessListener {
        void onSuccess(Uri fileLocation);
    }

    public interface OnFailureListener {
        void onFailure(Throwable cause);
    }
    private final OnFailureListener mOnFailureListener;
    private final Context mContext;
    private OnSuccessListener mOnSuccessListener;
    /**
     * Non-null only while a download runs; onPostExecute and cancel clear it, and download starts
     * a new task only when it is null.
     */
    private DownloadTask mDownloadTask;
    private ProgressBar mCurrentProgressBar;

    /**
     * Each Result built in doInBackground sets exactly one of location or error; a cancelled task
     * yields null instead of a Result.
     */
    private class Result {
        public final Uri location;
        public final Throwable error;

        private Result(Uri location, Throwable error) {
            this.location = location;
            this.error = error;
        }
    }

    private class DownloadTask extends AsyncTask<URL, Integer, Result> {
        // Follows redirects manually, only allowing the same protocol or https, up to a fixed depth.
        private HttpURLConnection openConnection(URL url, int redirectCount) throws IOException {
            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setInstanceFollowRedirects(false);
            int response = connection.getResponseCode();
            // Treats 300–303, 305 and 307 as redirects; 304, 306 and codes such as 308 return the
            // connection as-is, and doInBackground then rejects them as non-200.
            if(response >= 300 && response <= 307 && response != 306 && response != 304) {
                String location = connection.getHeaderField("Location");
                URL newUrl = null;
                if(location != null) {
                    // A relative Location such as "/files/a.pdf" is resolved against the URL that
                    // actually answered.
                    newUrl = new URL(connection.getURL(), location);
                }
                connection.disconnect();
                // Counts 0 through 5 pass, so at most six redirects are followed and a seventh
                // throws; an http-to-http or any-to-https hop is allowed, while https-to-http is
                // refused.
                if (newUrl != null
                        && (url.getProtocol().equalsIgnoreCase(newUrl.getProtocol())
                        || newUrl.getProtocol().equalsIgnoreCase("https"))
                        && redirectCount <= 5) {
                    return openConnection(newUrl, redirectCount + 1);
                } else {
                    throw new SecurityException("illegal URL redirect");
                }
            }
            return connection;
        }

        @Override
        protected Result doInBackground(URL... params) {
            URL downloadUrl = params[0];
            HttpURLConnection connection = null;
            OutputStream output = null;
            InputStream input = null;
            try {
                // Sets the process-wide default, but every connection made by openConnection turns
                // instance redirects off, so openConnection alone handles redirects here.
                HttpURLConnection.setFollowRedirects(true);
                connection = openConnection(downloadUrl, 0);

                int response = connection.getResponseCode();
                if(response == HttpURLConnection.HTTP_OK) {
                    String filename;
                    // Is -1 when the server sends no length, which makes the loop publish -1 and
                    // switch the bar to indeterminate.
                    int totalBytes = connection.getContentLength();
                    input = connection.getInputStream();
                    if ((filename = parseFilename(connection)) != null) {
                        File documentsFolder = new File(mContext.getFilesDir(), "documents");
                        if (documentsFolder.isDirectory() || documentsFolder.mkdirs()) {
                            File location = new File(documentsFolder, filename);
                            // Rejects names that resolve outside the documents folder, such as
                            // "../x" taken from a Content-Disposition header.
                            if (!isInsideFolder(documentsFolder, location)) {
                                return new Result(null, new Error("Invalid File"));
                            }
                            output = new FileOutputStream(location);
                            long bytesRead = 0;
                            int count;
                            byte[] data = new byte[4096];

                            while ((count = input.read(data)) != -1) {
                                // Checked once per 4096-byte chunk, so cancel takes effect only
                                // after the current read returns.
                                if (isCancelled()) {
                                    input.close();
                                    return null;
                                }
                                bytesRead += count;
                                if(totalBytes > 0) {
                                    // bytesRead is a long so bytesRead * 100 cannot overflow; e.g.
                                    // 2048 of 8192 bytes publishes 25.
                                    publishProgress((int)((bytesRead * 100) / totalBytes));
                                }
                                else {
                                    publishProgress(-1);
                                }
                                output.write(data, 0, count);
                            }
                            output.close();

                            // The authority must match a FileProvider declared for this package;
                            // an exception thrown here is caught below and becomes a failure
                            // Result.
                            Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", location);
                            if(uri != null) {
                                return new Result(uri, null);
                            } else {
                                return new Result(null, new Error("Unable to save file."));
                            }
                        } else {
                            return new Result(null, new Error("Unable to create documents folder."));
                        }
                    } else {
                        return new Result(null, new Error("Invalid File"));
                    }
                } else {
                    return new Result(null, new Error("Invalid Server Response (" +
                            response + ")."));
                }

            } catch(Exception e) {
                // Any exception, including the SecurityException from a refused redirect, becomes
                // a failure Result instead of escaping the task.
                return new Result(null, e);
            } finally {
                // Closes whatever an early return or exception left open; closing an
                // already-closed stream again here does no harm to the result.
                try {
                    if(output != null) output.close();
                } catch(IOException ignored) {}
                try {
                    if(input != null) input.close();
                } catch(IOException ignored) {}

                if(connection != null) connection.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            // Runs on the main thread and only for a task that was not cancelled, so a cancelled
            // download reaches neither listener.
            if(mCurrentProgressBar != null) {
                mCurrentProgressBar.setProgress(1);
                mCurrentProgressBar.setVisibility(View.GONE);
            }
            if(result != null) {
                if(result.location != null) {
                    mOnSuccessListener.onSuccess(result.location);
                }
                else if(result.error != null) {
                    mOnFailureListener.onFailure(result.error);
                }
            }
            // Clearing the task lets the next download call start a fresh one.
            mDownloadTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            if(mCurrentProgressBar != null && values.length > 0) {
                int progress = values[0];
                if(progress < 0)
                    mCurrentProgressBar.setIndeterminate(true);
                else {
                    mCurrentProgressBar.setProgress(progress);
                }
            }
        }

        /**
         * The trailing separator stops a sibling such as "documents2" from passing the prefix
         * test.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(folderPath);
        }

        private String parseFilename(HttpURLConnection connection) {
            // The quoted filename in Content-Disposition is used when present. Without one the
            // header is left as it was and the name comes from the MIME type.
            if(connection.getHeaderFields().containsKey("Content-Disposition")) {
                String disposition = connection.getHeaderField("Content-Disposition");
                if(disposition != null) {
                    // For attachment; filename="report.pdf" this yields report.pdf; an unquoted
                    // filename=report.pdf does not match, so the string is unchanged and the MIME
                    // fallback is used.
                    String filename = disposition.replaceFirst("(?i)^.*filename=\"([^\"]+)\".*$", "$1");
                    if(!filename.equals(disposition)) return filename;
                }
            }
            String contentType = connection.getContentType();
            if(contentType != null) {
                String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                // Builds a name like File_<seconds>.pdf from epoch seconds; two downloads of the
                // same type within one second share a name and the later overwrites the earlier.
                if(extension != null) return "File_" + (int) (System.currentTimeMillis() / 1000) + "." + extension;
            }
            // A null name makes doInBackground report "Invalid File".
            return null;
        }
    }

    public ProductMediaDownloader(OnFailureListener failureListener, Context context) {
        this.mOnFailureListener = failureListener;
        mContext = context;
    }

    /**
     * Dropping the success listener first means nothing is reported for the cancelled download;
     * cancel(true) also interrupts the worker thread.
     */
    public void cancel() {
        mOnSuccessListener = null;
        if(mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        mDownloadTask = null;
    }

    public void download(Product product, ProgressBar progressBar, OnSuccessListener successListener) {
        URL downloadUrl;
        try {
            // A malformed media URL is reported at once through the failure listener, with no
            // progress bar change.
            downloadUrl = new URL(product.getMedia().getUrl());
        } catch (MalformedURLException e) {
            mOnFailureListener.onFailure(e);
            return;
        }

        // Carries the current bar's progress over so a new bar for an already running task starts
        // where the old one was.
        Integer progress = 0;
        if(mCurrentProgressBar != null) {
            mCurrentProgressBar.setVisibility(View.GONE);
            progress = mCurrentProgressBar.getProgress();
        }
        progressBar.setVisibility(View.VISIBLE);

        mOnSuccessListener = successListener;
        // When a task is already running the new URL is not fetched; only the bar and success
        // listener switch to this call.
        if(mDownloadTask == null) {
            mDownloadTask = new DownloadTask();
            mDownloadTask.execute(downloadUrl);
            progressBar.setProgress(0);
        }
        else {
            progressBar.setProgress(progress);
        }

        // From here on onProgressUpdate and onPostExecute drive this bar instead of the previous
        // one.
        mCurrentProgressBar = progressBar;
    }
}
