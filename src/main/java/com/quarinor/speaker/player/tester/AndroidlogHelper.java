/*
 * Records the system log to a file under a fixed directory on a background thread. startLogRecord
 * creates the directory if needed, stores the file name and starts a thread that clears the log
 * buffer and then runs logcat into that file. stopLogRecord interrupts the thread, which then
 * destroys the logcat process.
 */
package com.quarinor.speaker.player.tester;

import android.util.Log;

import java.io.File;

public class AndroidlogHelper {
    private Thread mRecordThread = null;
    private String PATH_LOGCAT = "/sdcard/androidlog/";
    protected String fileName;

    public AndroidlogHelper() {
        super();
    }

    public void startLogRecord(String logFileName) {
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            file.mkdirs();
        }

        fileName = logFileName;
        // stopLogRecord needs this thread, so it must come after a start; a second start replaces
        // the reference and stop then reaches only the newest thread.
        mRecordThread = new Thread(new RecordThread());
        mRecordThread.start();

    }

    public void stopLogRecord() {
        mRecordThread.interrupt();
    }


    private class RecordThread implements Runnable {

        public void run() {
            try {
                // Waiting for the clear to finish keeps older entries out of the new file.
                Runtime.getRuntime().exec("logcat -c").waitFor();
                // The thread lives as long as the recording: stopLogRecord's interrupt ends both.
                Process record = Runtime.getRuntime().exec("logcat -f " + PATH_LOGCAT + fileName);
                Log.d("AndroidlogHelper", "start log record!!");
                try {
                    record.waitFor();
                } catch (InterruptedException stopped) {
                    record.destroy();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
