/*
 * Records frames into a video file through a native recorder, then converts that file and reports
 * the result through callbacks. initRecoder opens the file and remembers its path, recordData
 * appends frames, and closeRecoder finishes the file and starts conversion. The converter calls
 * back into this object as its listener, which runs onSuccess or onError and stores failures as a
 * JSON string for getErrorMessage.
 */
package jp.co.valmetra.videorecorder;

import com.android.codec.ConvertUtil;
import com.android.codec.FFmpegRecoder;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class VideoRecorder implements ConvertUtil.onNotifyListener
{

	private ConvertUtil converter;
	private String filePath;
	private String errorMessage;
	
	private Runnable onSuccess;
	private Runnable onError;

	public boolean initRecoder(String filePath, int framerate){
		this.filePath = filePath;
		return FFmpegRecoder.initRecoder(filePath, framerate);
	}

	public void recordData(byte[] data, int imageLength)
	{
		FFmpegRecoder.recordData(data, imageLength);
	}

	public boolean closeRecoder(Runnable onSuccess, Runnable onError)
	{
		this.onSuccess = onSuccess;
		this.onError = onError;

		// This result reflects only the native close; conversion starts even when it is false, and
		// its outcome arrives through the callbacks.
		boolean retClose = FFmpegRecoder.closeRecoder();

        converter = new ConvertUtil(UnityPlayer.currentActivity, this);
		// BIRATE_NORMAL is 6000000 bits per second, or 6 Mbps.
		converter.setBitrate(ConvertUtil.BIRATE_NORMAL);

        converter.setVideoPathAndConvert(filePath);
    	return retClose;
	}

	public String getErrorMessage(){
		return errorMessage;
	}

	@Override
	public void openLibraryState(int state){
		// Only LOAD_LIBRARY_FAILURE is acted on; other states leave errorMessage unchanged.
		switch(state){

			// library load failure
			case ConvertUtil.MSG.LOAD_LIBRARY_FAILURE:
    			     errorMessage = "{\"code\":\"LOAD_LIBRARY_FAILURE\",\"message\":\"\"}";
    				 if(onError != null)
    				 	onError.run();
    				 break;
    	}
	}

	@Override
	public void onExecuteState(int state, String message)
	{
		switch(state){

			// execute failure
			case ConvertUtil.MSG.EXECUTE_FAILURE:
				 // JSONObject.quote escapes the message and wraps it in quotes, so errorMessage
				 // stays valid JSON.
				 errorMessage = "{\"code\":\"EXECUTE_FAILURE\",\"message\":" + JSONObject.quote(message) + "}";

				 if(onError != null)
				 	onError.run();
				break;

			// execute success
			case ConvertUtil.MSG.EXECUTE_SUCCESS:
			
				 // errorMessage is never cleared, so after a success it may still hold an earlier
				 // failure.
				 converter.closeTranscode();
				 if(onSuccess != null)
				 	onSuccess.run();
				 break;

    	}
	}
}
