/*
 * Downloads one recording from the session by repeating header-then-body reads on channel 4. Each
 * pass reads a 4-byte header, parses it with DownloadRecFileStreamHead, then reads the body it
 * announces and appends it to session.downloadFile. Each written body's byte count goes to
 * downloadRecordListener.onDownloading. The loop runs while downloadStarted is set and checks
 * downloading on every pass. Clearing downloading while the file is still open closes it and
 * deletes the partial file at downloadPath. Bodies are written without a null check, so
 * downloadFile must already be open when the task starts.
 */
package com.ixrelor.ipcam.lib.control;

import android.util.Log;

import com.p2p.pppp_api.DownloadRecFileStreamHead;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.File;

/**
 * Pulls one recorded file from channel 4 of the session into downloadFile. It finishes when a flag-2
 * chunk arrives or when downloading is cleared.
 */
class DownloadRecTask implements Runnable {

    /**
     * Shared with the other tasks: connection handle, download flags, output file and listener are
     * all read and changed through it.
     */
    private final PpcsConnection session;

    DownloadRecTask(PpcsConnection session) {
        this.session = session;
    }

    @Override
    public void run() {
        // Holds the length asked of PPCS_Read and is checked afterwards as the count actually
        // read.
        int[] rdsize = new int[1];
        // Caps any body at 1 MiB, and mp4Buf is reused for every read.
        int maxFrameSize = 1024 * 1024;
        byte[] mp4Buf = new byte[maxFrameSize];

        byte[] fileHead = new byte[4];

        // Only the first header with sFileFlag 115 and u32Flag 102 is treated as the info block. A
        // later one falls to the flag check below and is dropped, because 115 is neither 1 nor 2.
        boolean checkFileStart = true;
        while (session.downloadStarted) {
            if (!session.downloading) {
                if (session.mp4FrameCount == 0) {
                    session.mp4FrameCount = 1;
                }
                // A non-null file here means the flag-2 end was never reached, since normal
                // completion nulls it.
                if (session.downloadFile != null) {
                    session.downloadFile.close();
                    session.downloadFile = null;
                    File file = new File(session.downloadPath);
                    if (file.exists()) {
                        file.delete();
                        Log.i("aaaa", "未下载完成，删除不完整的文件");
                    }
                }
                break;
            }

            if (session.sessionHandle < 0) {
                continue;
            }

            rdsize[0] = 4;
            // Asks for exactly the 4 header bytes. A failed or empty read is skipped and the loop
            // tries again.
            int ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 4, mp4Buf, rdsize, -1);
            if (ret != 0 || rdsize[0] <= 0) {
                continue;
            }

            System.arraycopy(mp4Buf, 0, fileHead, 0, fileHead.length);
            DownloadRecFileStreamHead downloadRecFileStreamHead = new DownloadRecFileStreamHead(fileHead);

            //录像文件视频信息
            if (checkFileStart && downloadRecFileStreamHead.sFileFlag == 115 &&
                    downloadRecFileStreamHead.u32Flag == 102) {
                // The info block is read only for lengths 1 to 1 MiB. Either way checkFileStart is
                // cleared, so it is never looked for again.
                int len = downloadRecFileStreamHead.u32Size;
                if (len > 0 && len <= maxFrameSize) {
                    byte[] head = new byte[len];
                    int[] headSize = new int[]{len};
                    if (PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 4, head, headSize, -1) == 0) {
                        if (headSize[0] > 0) {
                            // Trimmed to the bytes actually read, so a short read writes no stale
                            // buffer bytes.
                            byte[] head1 = new byte[headSize[0]];
                            System.arraycopy(head, 0, head1, 0, headSize[0]);

                            session.downloadFile.write(head1);
                            if (session.downloadRecordListener != null) {
                                session.downloadRecordListener.onDownloading(headSize[0]);
                            }
                        }
                    }

                }
                checkFileStart = false;
                continue;
            }

            // Only flag 1 (a chunk) and flag 2 (the last chunk) carry file data.
            if (downloadRecFileStreamHead.sFileFlag != 1 && downloadRecFileStreamHead.sFileFlag != 2) {
                continue;
            }

            // For an out-of-range size only the header is consumed; the body is not read here.
            if (downloadRecFileStreamHead.u32Size < 0 || downloadRecFileStreamHead.u32Size > mp4Buf.length) {
                continue;
            }

            // Example: u32Size 1000 asks for 1000 bytes, and whatever count comes back in rdsize
            // is written.
            rdsize[0] = downloadRecFileStreamHead.u32Size;
            if (downloadRecFileStreamHead.sFileFlag == 1) {
                ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 4, mp4Buf, rdsize, -1);
                if (ret == 0) {
                    if (rdsize[0] > 0) {
                        byte[] chunk = new byte[rdsize[0]];
                        System.arraycopy(mp4Buf, 0, chunk, 0, rdsize[0]);
                        //写入文件
                        session.downloadFile.write(chunk);

                        if (session.downloadRecordListener != null) {
                            session.downloadRecordListener.onDownloading(rdsize[0]);
                        }
                    }
                }
                continue;
            }

            if (downloadRecFileStreamHead.sFileFlag != 2) {
                continue;
            }

            // The last chunk is read like the others, but the task ends after it whether or not
            // this read succeeded.
            ret = PPCS_APIs.PPCS_Read(session.sessionHandle, (byte) 4, mp4Buf, rdsize, -1);
            if (ret == 0) {
                if (rdsize[0] > 0) {
                    byte[] chunk = new byte[rdsize[0]];
                    System.arraycopy(mp4Buf, 0, chunk, 0, rdsize[0]);
                    //写入文件
                    session.downloadFile.write(chunk);
                    if (session.downloadRecordListener != null) {
                        session.downloadRecordListener.onDownloading(rdsize[0]);
                    }
                }
            }

            //结束
            session.downloadFile.close();
            // After the flag-2 chunk, both flags are cleared so the session shows no download
            // running, then the end is reported with the last read's result (0 when it was read)
            // and the output path.
            session.downloadFile = null;
            session.downloading = false;
            session.downloadStarted = false;
            if (session.downloadRecordListener != null) {
                session.downloadRecordListener.onDownloadEnd(ret, session.downloadPath);
            }
            break;
        }


        // Logged on both exits: normal completion and cancellation.
        Log.i("aaaa", "downloadRecode end");
    }
}
