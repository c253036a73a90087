/*
 * Callbacks for a recording download: progress with a size, then the end with a status and the
 * file path.
 */
package com.ixrelor.ipcam.lib.intface;

public interface DownloadRecodeInterface {
    void onDownloading(int size);

    void onDownloadEnd(int status, String path);
}
