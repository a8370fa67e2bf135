/*
 * Launches MainActivity and confirms that R.raw.alert names the raw resource alert. After
 * AlertLoad and Play, it reads RecordAlert's static soundPool field and checks through its shadow
 * that this resource was played.
 */
package jp.co.valmetra.plarailwifi.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import java.lang.reflect.Field;
import jp.co.valmetra.masconlib.MainActivity;
import jp.co.valmetra.masconlib.MainActivityTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordAlertTest {
    @Test
    public void loadThenPlayPlaysTheAlertResource() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        assertEquals("alert", activity.getResources().getResourceEntryName(R.raw.alert));
        assertEquals("raw", activity.getResources().getResourceTypeName(R.raw.alert));

        RecordAlert.AlertLoad();
        RecordAlert.Play();

        // The field is static, so it is read by reflection with a null target.
        Field pool = RecordAlert.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) pool.get(null)).wasResourcePlayed(R.raw.alert));
    }
}
