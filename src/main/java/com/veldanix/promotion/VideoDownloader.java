package com.veldanix.promotion;

import android.app.Activity;
import android.os.Handler;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Downloads an ad's video into the cache folder as appBundle + ".mp4".
 */
public class VideoDownloader extends Downloader {

    public VideoDownloader(Activity _activity, Handler _resultHandler, String _url, String _appBundle, String _subFolder) {
        super(_activity, _resultHandler, _url, _appBundle, _subFolder);
        extension = ".mp4";
    }

    /**
     * Answers with any video of the cache folder, which may belong to another ad, or Error when
     * there is none.
     */
    public void TryToRetrieveFileInCache(DownloadCallback<File> callback) {
        File[] videos = new File(context.getCacheDir() + subFolder).listFiles((dir, name) -> name.endsWith(extension));
        if (videos == null || videos.length == 0) {
            notifyResult(new Result.Error<>(new FileNotFoundException("No video in " + subFolder)), callback, resultHandler);
        } else {
            notifyResult(new Result.Success<>(videos[0]), callback, resultHandler);
        }
    }
}
