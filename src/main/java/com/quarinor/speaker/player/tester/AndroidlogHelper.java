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
        mRecordThread = new Thread(new RecordThread());
        mRecordThread.start();

    }

    /**
     * startLogRecord must have been called first, or mRecordThread is null.
     */
    public void stopLogRecord() {
        mRecordThread.interrupt();
    }


    private class RecordThread implements Runnable {

        public void run() {
            try {
                // Waiting for the clear to finish means the file holds only entries logged after
                // recording starts.
                Runtime.getRuntime().exec("logcat -c").waitFor();
                // The recording process is not waited for, so run returns right after starting it.
                Runtime.getRuntime().exec("logcat -f " + PATH_LOGCAT + fileName);
                Log.d("AndroidlogHelper", "start log record!!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
