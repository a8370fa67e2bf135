/*
 * Shows two progress indicators through IndicatorManager on a launched MainActivity and checks the
 * first one. It must be visible, hold the progressBar1 view, be non-cancelable and carry the
 * immersive system-UI flags. Dismissing id 0 and an id never handed out, 7, must close only the
 * first dialog.
 */
package jp.co.valmetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import jp.co.telrarel.plaraildoublecamera.R;
import jp.co.valmetra.masconlib.MainActivity;
import jp.co.valmetra.masconlib.MainActivityTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IndicatorManagerTest {
    @Test
    public void showsImmersiveProgressAndDismissesOnlyItsOwnDialog() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        IndicatorManager indicators = new IndicatorManager();

        // Ids start at 0 and rise by one per show, and each dialog only exists after the main
        // looper runs the posted work.
        assertEquals(0, indicators.show(activity, "progress", "layout"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals(1, indicators.show(activity, "progress", "layout"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog second = ShadowDialog.getLatestDialog();

        assertTrue(first.isShowing());
        assertNotNull(first.findViewById(R.id.progressBar1));
        assertFalse(shadowOf(first).isCancelable());
        int immersive = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking with the three flags ignores any other visibility bits the window carries.
        assertEquals(immersive, first.getWindow().getDecorView().getSystemUiVisibility() & immersive);

        indicators.dismiss(activity, 0);
        indicators.dismiss(activity, 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
    }
}
