/*
 * Plays the bundled alert sound through Android's SoundPool by one of two paths. AlertLoad builds
 * a long-lived pool and starts loading the sound, and Play later replays it from that pool.
 * AlertPlay instead releases any earlier one-shot pool, builds a new one and plays the sound once
 * loading finishes. Both paths try to read a hidden AudioSystem stream constant by reflection and
 * keep the system stream if that fails. Play depends on AlertLoad having run, since soundPool and
 * soundOne are set only there.
 */
package jp.co.valmetra.plarailwifi.lib;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Build;

import java.lang.reflect.Field;

import com.unity3d.player.UnityPlayer;

public class RecordAlert {


	private static AudioAttributes audioAttributes;
	private static SoundPool soundPool;
	private static int soundOne;
	private static SoundPool alertPool;

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void AlertLoad() {
		
		// Use the hidden "system enforced" stream when available, otherwise the system stream
		int streamType = AudioManager.STREAM_SYSTEM;
		try 
        {
            Class<?> audioSystemClass=Class.forName("android.media.AudioSystem");
            Field systemEnforced = audioSystemClass.getDeclaredField("STREAM_SYSTEM_ENFORCED");
            // getInt(null) reads a static field; any failure, such as a missing class or field or
            // denied access, is swallowed, so streamType stays STREAM_SYSTEM.
            streamType = systemEnforced.getInt(null);
        }
        catch (Exception err) { }

		audioAttributes = new AudioAttributes.Builder()
		.setUsage(AudioAttributes.USAGE_GAME)
		.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
		.setLegacyStreamType(streamType)
		.build();

		soundPool = new SoundPool.Builder()
		.setAudioAttributes(audioAttributes)
		.setMaxStreams(2)
		.build();

		Activity activity = UnityPlayer.currentActivity;
		// Loading runs asynchronously and soundOne is only a sample ID, so a Play call made before
		// loading completes may stay silent.
		soundOne = soundPool.load(activity, R.raw.alert, 1);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static void Play() {
		// Plays once at full volume on both channels, with no loop and normal rate.
		soundPool.play(soundOne, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	public static void AlertPlay() {
		int streamType = AudioManager.STREAM_SYSTEM;
		try
		{
		    Class<?> audioSystemClass=Class.forName("android.media.AudioSystem");
		    Field systemEnforced = audioSystemClass.getDeclaredField("STREAM_SYSTEM_ENFORCED");
		    streamType = systemEnforced.getInt(null);
		}
		catch (Exception err) { }

		Activity activity = UnityPlayer.currentActivity;

		// The previous alert's pool is released, so repeated alerts hold one pool at a time.
		if (alertPool != null) {
			alertPool.release();
		}
		// Uses the legacy constructor, with up to five streams on the chosen stream type.
		alertPool = new SoundPool(5, streamType, 0);

		alertPool.load(activity, R.raw.alert, 1);

		// Play the sound as soon as it has finished loading
		alertPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {
		    @Override
		    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
		        // A status of 0 means the load succeeded; on a failed load nothing is played.
		        if (status == 0) {
		            soundPool.play(sampleId, 1.0f, 1.0f, 0, 0, 1.0f);
		        }
		    }
		});
	}
}
