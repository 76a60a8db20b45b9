/*
 * Fetches a waterfall JSON over HTTPS on a worker thread and caches it as filename + ".json" under
 * the cache directory plus subFolder. When the network is unavailable or the request fails or
 * times out, it falls back to the cached copy if one exists. makeWaterfallRequest runs
 * makeSynchronousDownloadWaterfallRequest off the calling thread and hands the Result to
 * notifyResult. That method runs a Task and waits at most 5 seconds for it. Task sends the stored
 * ETag, saves the response headers to shared preferences and writes the body to a temporary file
 * before moving it into place. Every successful parse overwrites the waterfall field.
 */
package com.veldanix.promotion;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;

public class WaterfallDownloader extends Downloader {

    Waterfall waterfall;
    private boolean saveAppOpen;

    private static String etagHeaderKey = "ETag";
    private static String etagPreferenceKey = "LastServerEtag";

    public WaterfallDownloader(Context _context, Handler _resultHandler, String _url, String _filename, Waterfall _waterfall, String _subFolder, boolean _saveAppOpen) {
        super(_context, _resultHandler, _url, _filename, _subFolder);
        extension = ".json";
        waterfall = _waterfall;
        saveAppOpen = _saveAppOpen;
    }

    public void makeWaterfallRequest(DownloadCallback<Waterfall> request) {
        // A new single-thread executor is created for each request and stored in the inherited
        // executor_download field.
        executor_download = Executors.newSingleThreadScheduledExecutor();
        executor_download.execute(() -> {
            try {
                Result<Waterfall> result = makeSynchronousDownloadWaterfallRequest(context.getCacheDir().toString() + subFolder, filename);
                notifyResult(result, request, resultHandler);
            } catch (InterruptedException e) {
                // Both interruption and any other failure reach the callback as Result.Error.
                notifyResult(new Result.Error<>(e), request, resultHandler);
            } catch (Exception e)   {
                notifyResult(new Result.Error<>(e), request, resultHandler);
            }
        });
    }

    /**
     * The result is Success with fresh or cached data, or TimeOut for a socket timeout with no
     * cache, or Error for any other failure with no cache.
     */
    public Result<Waterfall> makeSynchronousDownloadWaterfallRequest(String downloadFilepath, String filename) throws InterruptedException {

        try {
            if (!isNetworkAvailable()) {
                // This is a TimeoutException, not a SocketTimeoutException, so it lands in the
                // generic catch. With no cache it yields Error rather than TimeOut.
                throw new TimeoutException();
            }

            Log.d("URL", "url: " + url);

            File file = new File(downloadFilepath, filename + extension);
            // Creates the cache folder, because Task writes waterfall.tmp into this same
            // directory.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            ExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            // Task rebuilds the path from the cache directory and subFolder rather than using
            // downloadFilepath, and it uses filename as its ETag key suffix.
            Future<Waterfall> future = executor.submit(new Task(url, context.getCacheDir() .toString() + subFolder, context, filename));
            try {
                System.out.println("Started..");

                // This wait caps the whole Task at 5 seconds, on top of its own connect and read
                // timeouts.
                Waterfall resultWaterfall = future.get(5, TimeUnit.SECONDS);
                System.out.println("Finished!");

                executor.shutdownNow();
                return new Result.Success<>(resultWaterfall);

            } catch (TimeoutException e) {
                // cancel(true) interrupts the worker thread so an in-progress read can stop.
                future.cancel(true);
                System.out.println("Terminated!");
                executor.shutdownNow();
                // Converting to SocketTimeoutException routes the overall cap into the same
                // cache-or-TimeOut handling as a network timeout.
                throw new SocketTimeoutException();
            } catch (ExecutionException e) {
                // A failure inside the Task arrives wrapped; its socket timeouts count as timeouts.
                executor.shutdownNow();
                if (e.getCause() instanceof SocketTimeoutException)
                    throw (SocketTimeoutException) e.getCause();
                // Any other wrapped failure is caught by the generic handler below, which tries
                // the cache and otherwise returns Error.
                throw e;
            }

        } catch (SocketTimeoutException e) {
            File file = new File(downloadFilepath, filename + extension);
            if(file.exists()){
                Log.d("WaterfallStatus", "Already in cache");
                // The cached file replaces the waterfall field, so later readers see the same data
                // that was returned.
                waterfall = ContentToWaterfall(file);
                return new Result.Success<>(waterfall);
            }else{
                Log.d( "timeout reached", e.toString());
                return new Result.TimeOut<>(e);
            }
        } catch (Exception e) {
            Log.d( "download fail", e.toString());
            File file = new File(downloadFilepath, filename + extension);
            if(file.exists()){
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file);
                return new Result.Success<>(waterfall);
            }else{
                return new Result.Error<>(e);
            }
        }
    }

    /**
     * Reads the file line by line and rejoins the lines with "\n" before parsing. On IOException,
     * parsing continues with whatever text was read up to that point.
     */
    private Waterfall ContentToWaterfall(File file){
        StringBuilder contentBuilder = new StringBuilder();

        try (BufferedReader br = new BufferedReader(new FileReader(file.getPath())))
        {

            String line;
            while ((line = br.readLine()) != null)
            {
                contentBuilder.append(line).append("\n");
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        String content = contentBuilder.toString();
        WaterfallParser wp = new WaterfallParser(content);
        return wp.parseJson();
    }

    /**
     * Task runs on the executor and uses the outer downloader's filename, extension, subFolder,
     * context, timeouts and saveAppOpen.
     */
    class Task implements Callable<Waterfall> {

        Context _context;
        String _url = "";
        String _path = "";
        String _etagKey = "";
        DeviceInformation _deviceInfos;
        public Task(String url, String path, Context context, String etagKey) {
            _url = url;
            _path = path;
            _context = context;
            _deviceInfos = new DeviceInformation(_context);
            // For example, an etagKey of "inter" gives the preference key "LastServerEtag-inter",
            // so each waterfall file keeps its own ETag.
            _etagKey = String.format("%s-%s", etagPreferenceKey, etagKey);
        }

        /**
         * Writes 0 under the interstitial index key. This preference file is separate from the one
         * that holds ETags.
         */
        private void resetWaterfallIndex() {
            SharedPreferences preferences = context.getSharedPreferences("WaterfallPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("waterfall_index_inter_shared_preferences", 0);
            editor.commit();
        }

        @Override
        public Waterfall call() throws Exception {

            HttpsURLConnection con = (HttpsURLConnection) new URL(_url).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(connectTimeout);
            // chunkTimeout bounds the wait for the response and for each read.
            con.setReadTimeout(chunkTimeout);
            for (Map.Entry<String, String> header : _deviceInfos.getHeaders().entrySet())
            {
                con.setRequestProperty(header.getKey(), header.getValue());
            }

            // This preference file stores the ETags and the app-open flag.
            SharedPreferences sharedPreferences = context.getSharedPreferences(context.getPackageName() + ".promotion", Context.MODE_PRIVATE);
            String storedETag = sharedPreferences.getString(_etagKey, null);

            // The stored ETag is sent, under the ETag header name, only when the cached file
            // exists. Otherwise a 304 reply would leave nothing to load.
            if (storedETag != null && new File(_path, filename + extension).exists())
                con.setRequestProperty(etagHeaderKey, storedETag);

            long timeBeforeRequest = System.currentTimeMillis();
            Log.d("WaterfallDownloader", "call time before "+ _url + " " + Long.toString(timeBeforeRequest) + " | Etag : " + ((storedETag != null) ? storedETag : "null"));
            con.connect();
            long timeAfterRequest = System.currentTimeMillis();

            int responseCode = con.getResponseCode();
            Log.d("call time after", "after " + _url + " " + Long.toString(timeAfterRequest - timeBeforeRequest));

            String serverEtag = con.getHeaderField(etagHeaderKey);
            String serverAppOpenSettings = con.getHeaderField("x-appopen-enabled");

            Log.d("WaterfallDownloader", String.format("HTTP Resp code = %d | %s = %s | %s : %s", responseCode, "x-appopen-enabled", serverAppOpenSettings, etagHeaderKey, serverEtag));

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The app-open flag mirrors the server header only when saveAppOpen is set, and a
            // missing header removes the stored flag. The commit below runs either way.
            if (saveAppOpen) {
                if (serverAppOpenSettings != null) {
                    editor.putString("x-appopen-enabled", serverAppOpenSettings);
                }
                else {
                    editor.remove("x-appopen-enabled");
                }
            }
            editor.commit();

            // The body is written to a temporary file, so a cut-off download never overwrites the
            // cached waterfall.
            File file = new File(_context.getCacheDir() + subFolder, "waterfall.tmp");
            // For 304 the cached copy is parsed. If that file has vanished, the
            // SocketTimeoutException surfaces wrapped as an ExecutionException, and the outer
            // handler's cache check then yields TimeOut.
            if (responseCode == HttpsURLConnection.HTTP_NOT_MODIFIED) {
                con.disconnect();
                file = new File(_path, filename + extension);
                if (!file.exists()) {
                    throw new SocketTimeoutException();
                }
                Log.d("WaterfallStatus", "Already in cache");
                waterfall = ContentToWaterfall(file);
                return waterfall;
            } else {
                // For error status codes, getInputStream throws, so the failure travels up as an
                // ExecutionException into the cache-or-Error fallback.
                FileOutputStream outputStream = new FileOutputStream(file);

                InputStream inputStream = con.getInputStream();
                long currentTime = System.currentTimeMillis();
                // downloadTimeout bounds total elapsed time and is checked after each chunk is
                // written.

                byte[] buffer = new byte[1024];
                int bufferLength = 0;

                // Total download time is checked against the time the first chunk was requested
                long begin = System.currentTimeMillis();
                while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
                    outputStream.write(buffer, 0, bufferLength);
                    // currentTime is taken before begin and then updated after each write. The
                    // check therefore uses the previous chunk's timestamp, which makes the first
                    // check negative and catches an overrun one chunk late. An overrun abandons
                    // the partial temporary file and serves the cached copy.
                    if (currentTime - begin > downloadTimeout){
                        outputStream.close();
                        inputStream.close();
                        con.disconnect();
                        file = new File(_path, filename + extension);
                        if (!file.exists()) {
                            throw new SocketTimeoutException();
                        }
                        Log.d("WaterfallStatus", "Already in cache");
                        waterfall = ContentToWaterfall(file);
                        return waterfall;
                    }
                    currentTime = System.currentTimeMillis();
                }

                outputStream.close();

                // The index is reset only on a 200 whose ETag differs from a previously stored
                // one; the very first download never triggers it.
                if (responseCode == HttpsURLConnection.HTTP_OK && serverEtag != null && storedETag != null && !serverEtag.equals(storedETag)) {
                    resetWaterfallIndex();
                }

                // The data is parsed before the rename. If parsing throws, the cached file and the
                // stored ETag are left unchanged.
                waterfall = ContentToWaterfall(file);

                // A successful rename replaces the cached file with the new download.
                file.renameTo(new File(_path, filename + extension));

                // The stored ETag mirrors the cached content. A response without the header clears
                // it, so the next request is sent without one.
                if (serverEtag != null) {
                    editor.putString(_etagKey, serverEtag);
                }
                else {
                    editor.remove(_etagKey);
                }
                editor.commit();

                inputStream.close();
                con.disconnect();
                return waterfall;
            }

        }
    }
}
