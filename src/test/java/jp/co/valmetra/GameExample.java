/*
 * Runs the whole plug-in once, printing what each call returns so a person can read the results
 * rather than checking them. After each call that posts work to the main looper, the code idles
 * that looper, because Robolectric runs posted dialog and callback work only then. The permission,
 * indicator and alert stages share the activity that start launches with a fresh FFmpeg instance.
 * The recording stage then waits through await for closeRecoder's callback before it looks for the
 * converted file.
 */
package jp.co.valmetra;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.VelreRel.VideoActivity;
import com.android.codec.ConvertUtilTest;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import jp.co.valmetra.masconlib.MainActivity;
import jp.co.valmetra.masconlib.MainActivityTest;
import jp.co.valmetra.plarailwifi.lib.RecordAlert;
import jp.co.valmetra.videorecorder.VideoRecorder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: plays the game's part, calling the plug-in as the game's scripts do, with Robolectric
 * as Android. Records the JPEG files of the folder -Dframes (in name order, at -Dfps frames a
 * second, 5 if not given) into its record.avi, then plays the resulting record.mp4.
 * Run: mvn -B -q test -Dtest=GameExample -Dframes=FOLDER -Dfps=5
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = ConvertUtilTest.start();
        System.out.println("needRequestMicrophonePermission: " + activity.needRequestMicrophonePermission());
        System.out.println("isMicrophonePermissionDenied: " + activity.isMicrophonePermissionDenied());
        activity.requestMicrophonePermission("GameController", "OnMicrophonePermission");
        idle();
        // The positive button of the explanation dialog is what leads to the system permission
        // request; before the click none has been made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric delivers no answer by itself, so the grant is recorded on the shadow and the
        // result callback is called directly, as the system would.
        shadowOf(activity).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        System.out.println("Unity received: " + MainActivityTest.lastUnityMessage());

        IndicatorManager indicators = new IndicatorManager();
        // show returns the id that dismiss takes back; the second print shows false once the
        // dismissal has run.
        int id = indicators.show(activity, "progress", "layout");
        idle();
        System.out.println("indicator " + id + " showing: " + ShadowDialog.getLatestDialog().isShowing());
        indicators.dismiss(activity, id);
        idle();
        System.out.println("indicator " + id + " showing: " + ShadowDialog.getLatestDialog().isShowing());

        RecordAlert.AlertLoad();
        RecordAlert.Play();
        RecordAlert.AlertPlay();
        System.out.println("alert: AlertLoad, Play and AlertPlay called");

        // -Dframes is required: without it the property is null and File's constructor throws
        // NullPointerException.
        File folder = new File(System.getProperty("frames"));
        // The match is case-insensitive on the whole name: "A.JPEG" and "b.jpg" pass, "c.jpg.txt"
        // does not.
        File[] frames = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.jpe?g"));
        // Files sort by path name, character by character, so frame10.jpg comes before frame2.jpg;
        // zero-padded names keep the intended order.
        Arrays.sort(frames);
        VideoRecorder recorder = new VideoRecorder();
        String avi = new File(folder, "record.avi").getPath();
        // Integer.getInteger falls back to 5 when -Dfps is missing or not a number.
        System.out.println("initRecoder: " + recorder.initRecoder(avi, Integer.getInteger("fps", 5)));
        for (File frame : frames) {
            byte[] data = Files.readAllBytes(frame.toPath());
            recorder.recordData(data, data.length);
        }
        List<String> outcome = new ArrayList<>();
        boolean closed = recorder.closeRecoder(() -> outcome.add("onSuccess"), () -> outcome.add("onError"));
        // The success or error callback arrives later on the main looper, so await idles it until
        // one is recorded.
        ConvertUtilTest.await(() -> !outcome.isEmpty());
        System.out.println("recorded " + frames.length + " files, closeRecoder: " + closed + ", then "
                + outcome.get(0) + ", getErrorMessage: " + recorder.getErrorMessage());

        File mp4 = new File(folder, "record.mp4");
        // No MP4 means the conversion failed, and its error message has already been printed
        // above.
        if (!mp4.exists()) {
            return;
        }
        VideoActivity video = new VideoActivity();
        video.setOnVideoFirstFrameReadyListener(() -> System.out.println("first frame ready"));
        System.out.println("play " + mp4 + ": " + video.play(mp4.getPath()));
        int popped = 0;
        while (VideoActivity.stepFrame() == 0) {
            // pop gives a one-byte array when no frame is queued, so only real frames are counted.
            popped += video.pop().length > 1 ? 1 : 0;
        }
        System.out.println("size " + VideoActivity.getWidth() + "x" + VideoActivity.getHeigth()
                + ", frames popped: " + popped + ", currentTime: " + VideoActivity.currentTime()
                + " ms, duration: " + VideoActivity.duration() + " s");
        video.stop();
        video.destroy();
    }
}
