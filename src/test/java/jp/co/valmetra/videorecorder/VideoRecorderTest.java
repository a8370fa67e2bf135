/*
 * Records JPEG byte arrays with VideoRecorder into record.avi at 5 frames a second. It then checks
 * the record.mp4 that closeRecoder leads to, or the error reported for bytes that are no image.
 * The record helper runs the whole init, record, close sequence and blocks through await until the
 * first success or error callback lands in outcomes. setUp calls start only for its side effects:
 * a fresh FFmpeg instance and a launched activity.
 */
package jp.co.valmetra.videorecorder;

import static com.android.codec.ConvertUtilTest.await;
import static com.android.codec.ConvertUtilTest.clip;
import static com.android.codec.ConvertUtilTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.codec.ConvertUtilTest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> outcomes = new ArrayList<>();
    private final VideoRecorder recorder = new VideoRecorder();

    @Before
    public void setUp() throws Exception {
        ConvertUtilTest.start();
    }

    /** Records the frames into record.avi and waits for the first outcome. */
    private boolean record(byte[]... frames) throws Exception {
        assertTrue(recorder.initRecoder(new File(folder.getRoot(), "record.avi").getPath(), 5));
        for (byte[] frame : frames) {
            recorder.recordData(frame, frame.length);
        }
        boolean closed = recorder.closeRecoder(() -> outcomes.add("success"), () -> outcomes.add("error"));
        await(() -> !outcomes.isEmpty());
        return closed;
    }

    @Test
    public void recordsJpegFramesIntoAnMp4() throws Exception {
        // With a %d pattern and no codec, ffmpeg writes four JPEG images, frame1.jpg to
        // frame4.jpg.
        clip(new File(folder.getRoot(), "frame%d.jpg"), 4);
        List<byte[]> frames = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            frames.add(Files.readAllBytes(new File(folder.getRoot(), "frame" + i + ".jpg").toPath()));
        }
        assertTrue(record(frames.toArray(new byte[0][])));
        assertEquals("success", outcomes.get(0));
        // Four frames in and four out, at the 5/1 frame rate given to initRecoder.
        assertEquals("mpeg4,64,48,5/1,4", run("ffprobe", "-v", "error", "-count_frames", "-show_entries",
                "stream=codec_name,width,height,r_frame_rate,nb_read_frames", "-of", "csv=p=0",
                new File(folder.getRoot(), "record.mp4").getPath()));
    }

    @Test
    public void bytesThatAreNoImageEndInAnExecuteFailure() throws Exception {
        byte[] noImage = "these bytes are no image".getBytes();
        // closeRecoder returns false here, yet exactly one callback, the error one, still follows.
        assertFalse(record(noImage, noImage, noImage));
        assertEquals(List.of("error"), outcomes);
        // The error message is JSON whose code is EXECUTE_FAILURE.
        assertTrue(recorder.getErrorMessage().startsWith("{\"code\":\"EXECUTE_FAILURE\",\"message\":\""));
        assertFalse(new File(folder.getRoot(), "record.mp4").exists());
    }
}
