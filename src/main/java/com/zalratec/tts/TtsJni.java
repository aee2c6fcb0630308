/*
 * Binds the native speech engine. Loading this class loads the Aisound library, and the static
 * native methods drive synthesis. The two static callbacks pass generated audio and progress
 * positions to TtsServer.sOutputListener, and drop them while no listener is set.
 */
package com.zalratec.tts;

public class TtsJni {
	static
	{
		// This runs once, on first use of the class. If the library cannot be loaded, that first
		// use fails with UnsatisfiedLinkError.
		System.loadLibrary("Aisound");
	}
	
	private static final String LOG_TAG = "TtsJni";

	/**
	 * 输出TTS数据回调
	 */
	public static void onJniOutData(int size, byte[] data)
	{
        if (TtsServer.sOutputListener != null)
        {
        	TtsServer.sOutputListener.onOutput(size, data);
        }
	}

	/**
	 *  观察buffer回调，定时器
	 */
	public static void onJniWatchCB(int nPos, int nReserved)
	{
		if (TtsServer.sOutputListener != null)
		{
			TtsServer.sOutputListener.onProgress(nPos);
		}
	}

	public native static int   JniCreate(String strPluginPath); 
	public native static int   JniDestory();
	//查询状态
	public native static int   JniIsPlaying();
	public native static  boolean   JniIsCreated();
	//获得音库的版本号
	public native static  int   JniGetVersion();

	//设置默认参数
	public native static  int   JniSetDefSpeed( int totalVal);
	public native static int   JniSetDefVolume(int volume);
	public native static int   JniSetDefRole(int newRole);
	
	public native static int   JniSpeak(String strSrcText);

	public native static  int   JniStop();

	//全局设置
	public native static int JniSetParam(int key,int value);
	public native static int JniGetParam(int key);

	//获得当前的正在使用的参数
	public native static int JniGetRole();
	public native static int JniGetSpeed();
	public native static int JniGetVolume();
	
	//TTS播放的状态
	public static final int PLAY_STATUS_STOP = 0;
	public static final int PLAY_STATUS_SPEAK = 1;
	public static final int PLAY_STATUS_FINISH = 2;
	public static final int PLAY_STATUS_ERROR = 3;
	
	public static final int ROLE_XIAOYAN = 3;
	public static final int  ROLE_XIAOFENG = 4;
}
