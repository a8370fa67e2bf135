package com.android.codec;

import android.util.Log;

/**
 * Call codecs recorder.<br>
 * Bridge between Java and the native recorder.
 *
 */
public class FFmpegRecoder {
    private static final String TAG = FFmpegRecoder.class.getSimpleName();
    static {
        try {
            // The static load binds the native recorder before first use. A failure is only
            // logged, and the calls below then throw UnsatisfiedLinkError.
            System.loadLibrary("android-codec");
        } catch (UnsatisfiedLinkError ule) {
            Log.e(TAG, "load lib fail !!\n" + ule.getMessage());
        }

    }

    /**
     * Initialize recorder.
     * @param filePath Output video file path.<br>
     * e.g. /mnt/sdcard/2015-05-06-00-00-00.avi
     * @param frameRate Video frame rate.
     * @return Recoder's initializing state.
     */
   public boolean callInitRecoder(final String filePath, final int frameRate) {
       return initRecoder(filePath, frameRate);
   }

   /**
    * Save data into video file.
    * @param videoData Video frame.
    * @param videoLength Frame's length.
    */
    public void callRecordData(byte[] videoData, int videoLength) {
        // videoLength is passed through as given, separately from the array's own length.
        recordData(videoData, videoLength);
    }

    /**
     * Close recoder.
     * @return Recoder's stopping state.
     */
    public boolean callCloseRecoder() {
        return closeRecoder();
    }

    /**
     * These are static, so the call wrappers hold no per-instance state.
     */
    public static native boolean initRecoder(final String filePath, final int frameRate);
    public static native void recordData(byte[] videoData, int videoLength);
    public static native boolean closeRecoder();
}
