package com.veldanix.promotion;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the downloaders: a file named filename + extension in the cache folder's subFolder, the
 * timeouts, and results delivered through a Handler.
 */
public abstract class Downloader {
    protected Context context;
    protected Handler resultHandler;
    protected String url;
    protected String filename;
    protected String subFolder;
    protected String extension = "";
    protected ExecutorService executor_download;
    /** Milliseconds to open the connection, to wait for each chunk, and for a whole download. */
    protected int connectTimeout = 10000;
    protected int chunkTimeout = 10000;
    protected long downloadTimeout = 60000;

    public Downloader(Context _context, Handler _resultHandler, String _url, String _filename, String _subFolder) {
        context = _context;
        resultHandler = _resultHandler;
        url = _url;
        filename = _filename;
        subFolder = _subFolder;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Runs the callback on the handler's thread.
     */
    public <T> void notifyResult(Result<T> result, DownloadCallback<T> callback, Handler handler) {
        handler.post(() -> callback.onComplete(result));
    }

    /**
     * Answers Success with the file at once when it is already cached, else downloads it on a
     * thread of its own: TimeOut on a socket timeout, Error on any other failure.
     */
    public void makeDownloadRequest(DownloadCallback<File> callback) {
        File file = new File(context.getCacheDir() + subFolder, filename + extension);
        if (file.exists()) {
            notifyResult(new Result.Success<>(file), callback, resultHandler);
            return;
        }
        executor_download = Executors.newSingleThreadExecutor();
        executor_download.execute(() -> {
            try {
                if (!isNetworkAvailable()) {
                    throw new IOException("No network");
                }
                download(file);
                notifyResult(new Result.Success<>(file), callback, resultHandler);
            } catch (SocketTimeoutException e) {
                notifyResult(new Result.TimeOut<>(e), callback, resultHandler);
            } catch (Exception e) {
                notifyResult(new Result.Error<>(e), callback, resultHandler);
            }
        });
        executor_download.shutdown();
    }

    /**
     * Writes to a temporary file first, so a broken download never stands as the cached file.
     */
    private void download(File file) throws IOException {
        file.getParentFile().mkdirs();
        File tmp = new File(file.getPath() + ".tmp");
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(connectTimeout);
        con.setReadTimeout(chunkTimeout);
        try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
            Utils.copyStream(in, out);
        } finally {
            con.disconnect();
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot move " + tmp + " to " + file);
        }
    }
}
