package com.veldanix.promotion;

import android.app.Activity;
import android.os.Handler;

/**
 * Downloads an image into the cache folder as fileName + extension.
 */
public class PhotoDownloader extends Downloader {

    public PhotoDownloader(Activity _activity, Handler _resultHandler, String _url, String _fileName, String _extension, String _subFolder) {
        super(_activity, _resultHandler, _url, _fileName, _subFolder);
        extension = _extension;
    }
}
