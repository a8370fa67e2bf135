/*
 * Checks MainActivity's microphone-permission flow and that launching it makes it UnityPlayer's
 * current activity. Results are read back from the "Unity" log tag, where UnitySendMessage writes
 * them. launch and lastUnityMessage are shared with the other tests, so each of them starts from a
 * fresh permission checker and a start through the launcher intent.
 */
package jp.co.valmetra.masconlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import com.unity3d.player.UnityPlayer;
import java.lang.reflect.Field;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    /** Starts MainActivity the way the launcher does, with a fresh permission checker. */
    public static MainActivity launch() throws Exception {
        // Clears MicrophonePermissionChecker's static instance_ so that state from an earlier test
        // is not carried into this launch.
        Field instance = MicrophonePermissionChecker.class.getDeclaredField("instance_");
        instance.setAccessible(true);
        instance.set(null, null);
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails the test if the package's launcher entry does not point at MainActivity.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, as a launch would.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The last message UnitySendMessage logged. */
    public static String lastUnityMessage() {
        // Needs at least one logged message: with none, get(-1) throws.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.get(logs.size() - 1).msg;
    }

    @Before
    public void start() throws Exception {
        activity = launch();
    }

    @Test
    public void startedActivityIsUnitysCurrentActivity() {
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void permissionRequestAsksThroughDialogAndReportsGrant() {
        // Nothing is granted in a fresh Robolectric run, so both checks report that a request is
        // needed.
        assertTrue(activity.needRequestMicrophonePermission());
        assertTrue(activity.isMicrophonePermissionDenied());

        activity.requestMicrophonePermission("obj", "method");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog comes first, and no system request exists until its positive button is
        // clicked.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // Granting on the shadow lets the checks after the callback see the permission as held.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("UnitySendMessage(obj, method, GRANTED)", lastUnityMessage());
        assertFalse(activity.needRequestMicrophonePermission());
        assertFalse(activity.isMicrophonePermissionDenied());
    }

    @Test
    public void denialAndInterruptedRequestReportDenied() {
        activity.requestMicrophonePermission("obj", "method");
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        // Results are delivered directly without clicking the dialog, with request code 1 as the
        // activity uses.
        activity.onRequestPermissionsResult(1, audio, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("UnitySendMessage(obj, method, DENIED)", lastUnityMessage());
        // Empty arrays, as when a request is interrupted, are also reported as DENIED.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("UnitySendMessage(obj, method, DENIED)", lastUnityMessage());
        // One message per result call, and none from the request itself.
        assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
    }
}
