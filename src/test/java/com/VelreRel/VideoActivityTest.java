/*
 * Plays a 20-frame, 64x48, 5-frames-a-second MPEG-4 clip through VideoActivity. The clip is made
 * with the host's ffmpeg. Playback advances one frame per static stepFrame call, and frames are
 * read back with pop. The frame clock, pausing, seeking and the end of the clip are checked
 * against the clip's known timing, and a file that is no video must fail to play.
 */
package com.VelreRel;

import static com.android.codec.ConvertUtilTest.clip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void playsAnMp4FrameByFrameIntoTheQueue() throws Exception {
        File mp4 = clip(new File(folder.getRoot(), "clip.mp4"), 20, "-c:v", "mpeg4");
        VideoActivity video = new VideoActivity();
        AtomicInteger firstFrames = new AtomicInteger();
        video.init(7);
        video.setOnVideoFirstFrameReadyListener(firstFrames::incrementAndGet);

        assertTrue(video.play(mp4.getPath()));
        assertEquals(64, VideoActivity.getWidth());
        assertEquals(48, VideoActivity.getHeigth());
        // 20 frames at 5 a second last 4.0 seconds, and each stepFrame moves the clock on by 200
        // ms.
        assertEquals(4.0, VideoActivity.duration(), 0.001);
        assertEquals(0, firstFrames.get());
        assertEquals(0, VideoActivity.stepFrame());
        byte[] frame = video.pop();
        // Four bytes per pixel: 64 * 48 * 4 = 12288, and the first pixel's fourth byte is expected
        // to be 255.
        assertEquals(64 * 48 * 4, frame.length);
        assertEquals((byte) 255, frame[3]);
        // With nothing queued, pop gives a one-byte array rather than null.
        assertEquals(1, video.pop().length);
        assertEquals(0, VideoActivity.stepFrame());
        assertEquals(1, firstFrames.get());
        assertEquals(400, VideoActivity.currentTime());
        video.pause();
        // Pausing does not stop stepFrame: the clock still moves from 400 to 600.
        assertEquals(0, VideoActivity.stepFrame());
        assertEquals(600, VideoActivity.currentTime());

        video.seekTo(3000);
        assertEquals(3000, VideoActivity.currentTime());
        int frames = 0;
        while (VideoActivity.stepFrame() == 0) {
            frames++;
        }
        // From 3000 to 4000 ms at 200 ms a frame is five successful steps; the next call returns
        // -1, which ends the loop, and every later call keeps returning -1.
        assertEquals(5, frames);
        assertEquals(4000, VideoActivity.currentTime());
        assertEquals(-1, VideoActivity.stepFrame());
        video.stop();
        video.destroy();
    }

    @Test
    public void aFileThatIsNoVideoDoesNotPlay() throws Exception {
        File text = folder.newFile("notes.mp4");
        Files.write(text.toPath(), "no video".getBytes());
        assertFalse(new VideoActivity().play(text.getPath()));
    }
}
