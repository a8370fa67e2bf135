/*
 * Wraps a native video decoder from the SonixLive library and queues incoming video frames. The
 * static receive callbacks pass frames to the most recently constructed instance. That instance
 * queues each frame under its own lock and signals first-frame readiness once. Playback control
 * calls go straight to the static native methods.
 */
package com.VelreRel;

import java.util.ArrayList;
import java.util.List;

public class VideoActivity {

	static {
		try{
			// If loading fails, the error is only printed, so the class still loads and the first
			// native call then throws UnsatisfiedLinkError.
			System.loadLibrary("SonixLive");
		}catch(UnsatisfiedLinkError ule){
			System.out.println("loadLibrary(SonixLive),"+ule.getMessage());
		}
	}
	/**
	 * Set by each constructor call and cleared by destroy; while it is null, incoming video data
	 * is dropped.
	 */
	private static VideoActivity instance;
	private boolean isPlay = false;
	private Runnable onReady;
	private Runnable onVideoFirstFrameReady;

	private Runnable onEnd;
	private int texturePtr;

	private List<byte[]> videoData = new ArrayList<>();
	public static void onReceiveVideoData(byte[] video) {
		if(instance != null) {
			// Every frame is queued, but the first-frame listener runs only for the first frame
			// after it is set, because invokeFirstFrameReady clears it.
			instance.push(video);
			instance.invokeFirstFrameReady();
		}
	}

	public static void onReceiveAudioData(byte[] audio) {
	}

	public VideoActivity() {
		instance = this;
	}

	public void init(int texturePtr) {
		this.texturePtr = texturePtr;
	}

	public void setOnReadyListener(Runnable runnable) {
		this.onReady = runnable;
	}

	public void setOnVideoFirstFrameReadyListener(Runnable runnable) {
		this.onVideoFirstFrameReady = runnable;
	}

	public void setOnEndListener(Runnable runnable) {
		this.onEnd = runnable;
	}

	public void destroy() {
		instance = null;
	}





	public boolean play(String path) {
		// Any return other than -1 counts as success, so 0 and positive codes both set isPlay.
		isPlay = decodeinit(path )!=-1;
		return isPlay;
	}


	public void stop() {
		decodeClose();
		isPlay = false;
	}

	public void pause() {
		// The decoder stays open, so stepFrame goes on from here when playback resumes.
		isPlay = false;
	}

	public void seekTo(int seek) {
		// 跳到指定位置播放
		seekTime(seek);
	}

	// 通知首帧已准备好（只通知一次）
	private void invokeFirstFrameReady() {
		if (onVideoFirstFrameReady != null) {
			onVideoFirstFrameReady.run();
			onVideoFirstFrameReady = null;
		}
	}


	public synchronized void push(byte[] data){
		videoData.add(data);
	}
	public synchronized byte [] pop()	{
		// Frames come out in arrival order; with an empty queue a fresh one-byte array is returned
		// instead of null.
		return  videoData.size()==0?new byte[1]:videoData.remove(0);
	}


	public static native int decodeinit(String filePath);
	public static native int getWidth();
	public static native int getHeigth();
	public static native int stepFrame();
	public static native void seekTime(int t);
	public static native int decodeClose();
	public static native double duration();
	public static native int currentTime();


}
