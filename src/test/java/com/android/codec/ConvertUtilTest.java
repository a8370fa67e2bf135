/*
 * Converts test AVI clips to MP4 through ConvertUtil, which runs the FFmpeg library and reports
 * back on the main looper. The class also holds the helpers the other tests share. run starts a
 * host command, and clip uses it to make small ffmpeg test videos. await idles the main looper
 * until a condition holds, and start resets the FFmpeg singleton before launching MainActivity.
 * The test class is itself the ConvertUtil listener: each callback is stored in states as
 * "type:message", which the tests poll through await.
 */
package com.android.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import jp.co.valmetra.masconlib.MainActivity;
import jp.co.valmetra.masconlib.MainActivityTest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertUtilTest implements ConvertUtil.onNotifyListener {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Filled by the listener methods below as callbacks arrive on the main looper, and read by the
     * conditions given to await.
     */
    private final List<String> states = new ArrayList<>();
    private MainActivity activity;

    /** Runs a command of this host (ffmpeg, ffprobe) and returns its standard output. */
    public static String run(String... command) throws Exception {
        // Error output goes to the test's own console, so a failing ffmpeg or ffprobe call shows
        // why it failed.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Standard output is read to its end before waitFor, so a command that fills the pipe
        // cannot block while the test waits on it; any non-zero exit fails the test.
        String out = new String(process.getInputStream().readAllBytes()).trim();
        assertEquals(0, process.waitFor());
        return out;
    }

    /** Idles the main looper, where FFmpegAndroid delivers its callbacks, until done holds. */
    public static void await(BooleanSupplier done) throws Exception {
        // At most 600 rounds with 50 ms of sleep each, about 30 seconds, before the final
        // assertion fails the test.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    /** A test clip of 64x48 pixels at 5 frames a second, in the given file's format. */
    public static File clip(File file, int frames, String... codec) throws Exception {
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i",
                "testsrc=size=64x48:rate=5", "-frames:v", String.valueOf(frames)));
        // Codec arguments come after the input and frame count but before the path, so they apply
        // to the output; clip(f, 20, "-c:v", "mpeg4") gives a 4-second MPEG-4 file, and with no
        // codec the file's extension picks the format.
        command.addAll(List.of(codec));
        command.add(file.getPath());
        run(command.toArray(new String[0]));
        return file;
    }

    /** MainActivity as the game has it, and an FFmpeg instance bound to its context. */
    public static MainActivity start() throws Exception {
        Field instance = FFmpeg.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clears FFmpeg's static field named instance, so no value left by an earlier test stays
        // there when this test's activity is launched.
        instance.set(null, null);
        return MainActivityTest.launch();
    }

    @Before
    public void setUp() throws Exception {
        activity = start();
    }

    @Override
    public void onExecuteState(int msgType, String message) {
        states.add(msgType + ":" + message);
    }

    @Override
    public void openLibraryState(int msgType) {
        states.add("library:" + msgType);
    }

    @Test
    public void convertsAviToMp4AtTheSetBitrate() throws Exception {
        File avi = clip(new File(folder.getRoot(), "clip.avi"), 10, "-c:v", "mjpeg");
        String mp4 = new File(folder.getRoot(), "clip.mp4").getPath();
        ConvertUtil converter = new ConvertUtil(activity, this);
        converter.setBitrate(1234000);
        // 1234000 bits a second show up in ffmpeg's progress output as 1234 kb/s, and the finish
        // message carries the output path, with clip.avi becoming clip.mp4.
        assertEquals(0, converter.setVideoPathAndConvert(avi.getPath()));
        await(() -> states.contains(ConvertUtil.MSG.EXECUTE_FINISH + ":" + mp4));

        assertTrue(states.stream().anyMatch(s -> s.startsWith(ConvertUtil.MSG.EXECUTE_PROGRESS + ":")
                && s.contains("mpeg4") && s.contains("1234 kb/s")));
        assertTrue(states.stream().anyMatch(s -> s.startsWith(ConvertUtil.MSG.EXECUTE_SUCCESS + ":")));
        // ffprobe's csv line is codec, width, height and frames read, so all ten source frames
        // must reach the output.
        assertEquals("mpeg4,64,48,10", run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,nb_read_frames", "-of", "csv=p=0", mp4));
    }

    @Test
    public void aSourceWithoutALowercaseAviExtensionIsKept() throws Exception {
        File avi = clip(new File(folder.getRoot(), "CLIP.AVI"), 5, "-c:v", "mjpeg");
        new ConvertUtil(activity, this).setVideoPathAndConvert(avi.getPath());
        await(() -> states.stream().anyMatch(s -> s.startsWith(ConvertUtil.MSG.EXECUTE_FINISH + ":")));
        // The upper-case source stays in place, while the output still gets the lower-case .mp4
        // extension in the same folder.
        assertTrue(avi.exists());
        assertTrue(new File(folder.getRoot(), "CLIP.mp4").exists());
    }

    @Test
    public void failureIsReportedAndLeavesNoOutput() throws Exception {
        File avi = folder.newFile("broken.avi");
        Files.write(avi.toPath(), "no video".getBytes());
        new ConvertUtil(activity, this).setVideoPathAndConvert(avi.getPath());
        await(() -> states.stream().anyMatch(s -> s.startsWith(ConvertUtil.MSG.EXECUTE_FINISH + ":")));
        // The failure message names the source, and the finish message still arrives, which is
        // what await waits for.
        assertTrue(states.stream().anyMatch(s -> s.startsWith(ConvertUtil.MSG.EXECUTE_FAILURE + ":")
                && s.contains("broken.avi")));
        assertFalse(new File(folder.getRoot(), "broken.mp4").exists());
    }

    @Test
    public void closeTranscodeStopsARunningConversionAndRemovesItsOutput() throws Exception {
        // -y lets ffmpeg overwrite the empty file that newFile has already created.
        byte[] video = Files.readAllBytes(clip(folder.newFile("whole.avi"), 50, "-c:v", "mjpeg", "-y").toPath());
        File fifo = new File(folder.getRoot(), "slow.avi");
        // A named pipe as input lets the test hold the conversion mid-stream by withholding the
        // rest of the data.
        run("mkfifo", fifo.getPath());
        File mp4 = new File(folder.getRoot(), "slow.mp4");
        ConvertUtil converter = new ConvertUtil(activity, this);
        converter.setVideoPathAndConvert(fifo.getPath());
        // Half of the input arrives, the rest never does until the conversion is stopped.
        try (FileOutputStream writer = new FileOutputStream(fifo)) {
            // Opening a FIFO for writing blocks until a reader opens it, so this write only starts
            // once the conversion has opened its input.
            writer.write(video, 0, video.length / 2);
            // A non-empty output file shows that the conversion is under way before it is closed.
            await(() -> mp4.length() > 0);
            assertTrue(converter.closeTranscode());
            assertFalse(mp4.exists());
        }
        // A conversion still running would now read the end of its input and write the output.
        Thread.sleep(1000);
        assertFalse(mp4.exists());
        // The FFmpeg instance must also report no command left running.
        assertFalse(FFmpeg.getInstance(activity).isFFmpegCommandRunning());
    }
}
