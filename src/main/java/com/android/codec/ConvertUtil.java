package com.android.codec;

import android.content.Context;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

/**
 * Converts videos from AVI format to MP4 format using FFmpeg.
 *
 */
public class ConvertUtil {
    /** Normal bitrate. */
    public static final int BIRATE_NORMAL = 6000000;
    /** High bitrate. */
    public final static int BIRATE_HEIGHT = 8000000;

    /** Command generator and connection with ffmpeg. */
    private FFmpeg ffmpeg;
    /** Observer for conditions when converting. */
    onNotifyListener mOnNotifyListener;
    /** Bitrate of output video. */
    private int mBitrate = 4000000;
    /** Context used to obtain the FFmpeg instance. */
    private Context mContext;
    /** Output path and filename of converted video. */
    private String mOutputPath;
    /** Input path and filename of converted video. */
    private String mInputPath;

    /** Constants in convert state. */
    public class MSG {
        /** Execution succeeding.  */
        public final static int EXECUTE_SUCCESS = 0;
        /** Execution processing.  */
        public final static int EXECUTE_PROGRESS = 1;
        /** Execution failed.  */
        public final static int EXECUTE_FAILURE = 2;
        /** Execution complete.  */
        public final static int EXECUTE_FINISH = 3;
        /** Start loading FFmpeg Library.  */
        public final static int LOAD_LIBRARY_StART = 0;
        /** Loading FFmpeg Library is complete.  */
        public final static int LOAD_LIBRARY_FINISH = 1;
        /** Loading FFmpeg Library is success.  */
        public final static int LOAD_LIBRARY_SUCCESS = 2;
        /** Loading FFmpeg Library is failed.  */
        public final static int LOAD_LIBRARY_FAILURE = 3;
    }
    /**
     * Constructor.
     *
     * @param context Context used to obtain the FFmpeg instance.
     * @param onNotifyListener Observe converting events.
     */
    public ConvertUtil(Context context,
            onNotifyListener onNotifyListener) {
        this.mOnNotifyListener = onNotifyListener;
        this.mContext = context;
        // A device that is not supported reports LOAD_LIBRARY_FAILURE from the catch below. Other
        // load failures arrive through loadBinaryListener.
        ffmpeg = FFmpeg.getInstance(mContext);
        try {
            ffmpeg.loadBinary(loadBinaryListener);
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
            Log.e("Unity", e.getMessage());
            this.mOnNotifyListener.openLibraryState(MSG.LOAD_LIBRARY_FAILURE);
        }
    }
    /**
     * Get command line arguments for FFmpeg to convert file format.
     * @param input Input path and filename.
     * @param output Output path and filename.
     * @return Command of converting file format.
     */
    private String getTranscode(String input, String output) {
        // Example: with the default bitrate, input /v/a.avi and output /v/a.mp4 give "-i /v/a.avi
        // -vcodec mpeg4 -acodec aac -vb 4000000 /v/a.mp4". The command is split on single spaces,
        // so paths must not contain spaces.
        return String.format(
                "-i %s -vcodec mpeg4 -acodec aac -vb %d %s",
                input, mBitrate, output);
    }

    /**
     * Set bitrate for converted video.
     * @param bitrate Bitrate to set.
     */
    public void setBitrate(int bitrate) {
        // The new bitrate only affects conversions started afterwards, where it becomes the -vb
        // argument.
        this.mBitrate = bitrate;
    }
    /**
     * Converting AVI videos to MP4 videos.
     * @param videopath Path and filename of source videos.
     * @return Converting state.
     */
    public int setVideoPathAndConvert(String videopath) {
        this.mInputPath = videopath;
        // A final ".avi" in any case is replaced, and any other path gets ".mp4" appended, so the
        // output is never the source: /v/a.AVI becomes /v/a.mp4, and /v/a.mp4 becomes /v/a.mp4.mp4.
        mOutputPath = videopath.replaceFirst("(?i)(\\.avi)?$", ".mp4");
        File file = new File(mOutputPath);
        // Any earlier output is removed, so the converter starts without an output file.
        if (file.exists()) {
            file.delete();
        }
        String command = getTranscode(mInputPath, mOutputPath);
        String[] commands = command.split(" ");
        execFFmpegBinary(commands, mOutputPath);
        // Conversion runs asynchronously. The returned 0 says nothing about the result, which is
        // delivered through onExecuteState.
        return 0;
    }
    /**
     *Provide ability to run command lines FFmpeg.
     *@param commands Arguments of the FFmpeg command to run.
     *@param filepath Path and filename of temporary file. It will be deleted in convert failure.
     */
    private void execFFmpegBinary(final String[] commands,
            final String filepath) {
        // If a command is already running, this request is refused with EXECUTE_FAILURE.
        try {
            ffmpeg.execute(commands, new ExecuteBinaryResponseHandler() {
                // call the FFmpeg commands
                @Override
                public void onFailure(String s) {
                    /*delete unfinished files*/
                    File file = new File(filepath);
                    // On failure the partial output is deleted, and EXECUTE_FAILURE carries
                    // ffmpeg's output.
                    if (file.exists()) {
                        file.delete();
                    }
                    mOnNotifyListener.onExecuteState(MSG.EXECUTE_FAILURE, s);
                }

                @Override
                public void onSuccess(String s) {
                    mOnNotifyListener.onExecuteState(MSG.EXECUTE_SUCCESS, s);
                }

                @Override
                public void onProgress(String s) {
                    mOnNotifyListener.onExecuteState(MSG.EXECUTE_PROGRESS, s);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                    // EXECUTE_FINISH carries the output path rather than the text from ffmpeg.
                    mOnNotifyListener.onExecuteState(MSG.EXECUTE_FINISH,
                            filepath);
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            mOnNotifyListener.onExecuteState(MSG.EXECUTE_FAILURE, e.getMessage());
        }
    }

    /**
     *Stop converting.
     *
     */
    public boolean closeTranscode() {
        // Output is only deleted when a conversion is running. With nothing running, the method
        // returns true and leaves files alone.
        if (ffmpeg.isFFmpegCommandRunning()) {
            boolean result = ffmpeg.killRunningProcesses();
            File file = new File(mOutputPath);
            if (file.exists()) {
                file.delete();
            }
            return result;
        } else {
            return true;
        }
    }

    /**
     * Monitor output from FFmpeg to receive information when converting.
     */
    public interface onNotifyListener {
        /**
         *Observer for conversion of file format.
         *@param msgType Convert state. <br>
         * EXECUTE_SUCCESS <br>
         * EXECUTE_PROGRESS <br>
         * EXECUTE_FAILURE <br>
         * EXECUTE_FINISH。
         * @param message Message.
         */
        public void onExecuteState(int msgType, String message);

        /**
         *Observer for FFmpeg readiness.
         *@param msgType Program state. <br>
         * LOAD_LIBRARY_StART <br>
         * LOAD_LIBRARY_FINISH <br>
         * LOAD_LIBRARY_SUCCESS <br>
         * LOAD_LIBRARY_FAILURE
         */
        public void openLibraryState(int msgType);
    }

    /**
     * Only load failure is forwarded, so this class never sends LOAD_LIBRARY_StART, FINISH or
     * SUCCESS.
     */
    private LoadBinaryResponseHandler loadBinaryListener = new LoadBinaryResponseHandler() {
        @Override
        public void onFailure() {
            super.onFailure();
            Log.e("Unity", "LOAD_LIBRARY_FAILURE");
            mOnNotifyListener.openLibraryState(MSG.LOAD_LIBRARY_FAILURE);
        }

    };
}
