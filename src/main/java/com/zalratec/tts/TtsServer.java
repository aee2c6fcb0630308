/*
 * Plays text through the native speech engine as a bound service, with an AudioTrack as output.
 * speak stores one text in SpeakQueue and wakes SpeakThread, which passes the unread part to
 * JniSpeak. Engine output and progress come back through TtsJni into OutputCallback.
 * OutputCallback writes the audio and posts positions to the watch listener on the main thread.
 * Sound plays only after a client has called getService, which installs the output listener, and
 * play, which creates the track.
 */
package com.zalratec.tts;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.zalratec.ReaderApplication;
import com.zalratec.control.PluginManager;
import com.zalratec.util.StringUtils;
import com.utils.log.Log.Logger;

/**
 * 封装SDK提供的TTS功能，提供本地服务，也可以独立操作服务
 *
 */
public class TtsServer extends Service
{
	/**
	 * 输出数据结果回调，透传给audiotrack
	 */
	public interface TtsOutputListener
	{
		void onProgress(int nPos);
		boolean onOutput(int nSize, byte[] abData);
	}

	/**
	 * TTS播放进度回调，提供给外部其他听
	 */
	public interface TtsWatchListener
	{
		void onPosition(int speakId, int position);
		void onFinished(int speakId);
	}

	//AudioTrack
	private AudioTrack audioTrack = null;
	private int createResult = 0;

	//the actual speak.
	protected static TtsOutputListener sOutputListener = null;

	@Override
	public IBinder onBind(Intent intent) {
		return new TtsBinder();
	}

	public class TtsBinder extends Binder {
		public  TtsServer getService() {
			//在此处注册邦定，
			sOutputListener = outputCallback;
			return TtsServer.this;
		}
	}

	//the speaking thread.
	private SpeakThread speakThread = null;
	private TtsOutputListener outputCallback = null;
	private TtsWatchListener watchListener = null;
	private SpeakQueue speakQueue = null;
	private int currentSpeakId = 0;

	@Override
	public void onCreate() {
		speakThread = new SpeakThread();
		outputCallback = new OutputCallback();
		speakQueue = new SpeakQueue();

		mainHandler = new Handler(ReaderApplication.getAppContext().getMainLooper());

		speakThread.start();
		Logger.debug("TtsServer","creat audio track   ");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		release();
		speakThread.requestStop();
		TtsJni.JniDestory();
		Logger.debug("TtsServer","destroy   ");
	}

	// speed is 0 ~ 100
	public  synchronized boolean  setSpeed(int speed)
	{
		if (getPlayStatus() == TtsJni.PLAY_STATUS_ERROR)
		{
			return false;
		}
		// Maps 0..100 onto a signed 16-bit range. 0 gives -32768, 50 gives 32767 - 32768 = -1, and
		// 100 gives 32767. Values outside that range are clamped: 150 gives 65534, which becomes
		// 32767.
		int newSpeed = (0xFFFF * speed / 100) - (1 << 15);
		if (newSpeed - (1 << 15) >= 0)
		{
			newSpeed = (1 << 15) - 1;
		}
		else if (newSpeed < -(1 << 15))
		{
			newSpeed = - (1 << 15);
		}
		int ret = TtsJni.JniSetDefSpeed(newSpeed);

		if(0 == ret)
			return true;
		else
			return false;
	}

	// newRole 1 selects ROLE_XIAOFENG, any other value ROLE_XIAOYAN
	public synchronized boolean setRole(int newRole)
	{

		if (getPlayStatus() == TtsJni.PLAY_STATUS_ERROR)
		{
			return false;
		}
		 int ret = TtsJni.JniSetDefRole(newRole == 1 ? TtsJni.ROLE_XIAOFENG : TtsJni.ROLE_XIAOYAN);
		if(0 == ret)
			return true;
		else
			return false;
	}

	public synchronized boolean speak(int speakId, String content)
	{
		int status = getPlayStatus();
		if(status == TtsJni.PLAY_STATUS_ERROR)
		{
			return false;
		}

		// New text is accepted only when the engine is stopped or finished and nothing is pending,
		// so a call during playback returns false and does not replace the text.
		if (!(status == TtsJni.PLAY_STATUS_FINISH
				|| status == TtsJni.PLAY_STATUS_STOP))
		{
			//状态不为播放结束或播放停止，更新失败
			return false;
		}

		if (this.speakQueue.hasPending())
		{
			return false;
		}
		this.speakQueue.enqueue(speakId, content);
		speakQueue.wakeSpeaker();

		return true;
	}

	/**
	 * 停止当前播报
	 */
	public synchronized void stop()
	{
		if (speakQueue != null && speakQueue.hasPending())
		{
			// markDone(0) clears pending whatever the current id is. Unlike notifySpeakDone, the
			// listener is told here on the caller's thread.
			speakQueue.markDone(0);
			if (watchListener != null)
			{
				watchListener.onFinished(speakQueue.getSpeakId());
			}
		}
		if(getPlayStatus() ==  TtsJni.PLAY_STATUS_SPEAK)
		{
			TtsJni.JniStop();
		}
		if ( audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{
			// flush discards queued audio only on a paused or stopped track, which is why pause
			// comes first.
			audioTrack.pause();
			audioTrack.flush();
		}
	}

	/**
	 * 暂停当前播报
	 */
	public synchronized void pause()
	{
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{
			audioTrack.pause();
		}

	}

	/**
	 * 开始或恢复播放，有待播内容时唤醒播报线程
	 * @return 总是true
	 */
	public synchronized boolean play()
	{
		if (audioTrack == null)
		{
			audioTrack = new AudioTrack(
					AudioManager.STREAM_MUSIC,
					16000,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					8000,
					AudioTrack.MODE_STREAM);
		}
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{
			audioTrack.play();
		}
		// Pending text goes back to SpeakThread, which continues from the position that nextChunk
		// computes.
		if (speakQueue != null && speakQueue.hasPending())
		{
			speakQueue.wakeSpeaker();
		}

		return true;
	}

	public synchronized void release()
	{
		// stop runs first, so pending text is cleared and the track is paused before it is
		// released; after that, writeAudio refuses data.
		stop();
		if (audioTrack != null)
		{
			audioTrack.release();
			audioTrack = null;
		}
		sOutputListener = null;
	}

	public void setWatchListener(TtsWatchListener listener)
	{
		watchListener = listener;
	}

	private int getPlayStatus()
	{
		if(!ensureCreated())
		{
			return TtsJni.PLAY_STATUS_ERROR;
		}

		return TtsJni.JniIsPlaying();
	}

	private boolean ensureCreated()
	{
		// The engine is created lazily. A nonzero JniCreate result leaves it uncreated, so callers
		// see PLAY_STATUS_ERROR and creation is tried again on the next check.
		if(!TtsJni.JniIsCreated())
		{
			String strPath = PluginManager.getInstance().getPluginPath(5001);

			//create语音合成。
			createResult = TtsJni.JniCreate(strPath);
			if (createResult != 0)
			{
				return false;
			}
		}
		return true;
	}

	private boolean writeAudio(byte[] buffer, int offset, int len)
	{
		if (audioTrack == null || ( audioTrack.getState() != AudioTrack.STATE_INITIALIZED ))
		{
			Logger.error("TtsServer", "mAudio STATE_INITIALIZED");
			return false;
		}
		if (offset < 0 || len <= 0 || buffer == null || buffer.length < offset + len)
		{
			return false;
		}
		try{
			int count = len;
			do
			{
				// offset + count - len is the start of the unwritten part. Example: with offset 0
				// and len 3200, a first write of 2000 leaves len 1200, and the next write starts
				// at 2000.
				int ret = audioTrack.write(buffer, offset + count - len, len);
				// 暂停状态下不自动恢复播放
				if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PAUSED)
					audioTrack.play();

				if (ret < 0)
					return true;
				else if (ret == 0)
				{
					// 停了一下再去写
					synchronized (this)
					{
						try
						{
							// wait releases this service's monitor for the 100 ms pause, so
							// synchronized calls such as stop can run while a write is stalled.
							wait(100);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}

				}
				// The loop also ends when pending is cleared, so stop cuts a long write short.
				len -= ret;
			} while (len > 0 && speakQueue.hasPending());
		}
		catch (Exception e)
		{
			Logger.error("TtsServer", e.toString());
		}
		return true;
	}

	private synchronized void notifySpeakDone(final int speakId)
	{
		// Only the id that is still pending is finished, so a late completion of an earlier text
		// cannot end a newer one.
		if (speakQueue != null && speakQueue.hasPending()
				&& speakQueue.getSpeakId() == speakId)
		{
			speakQueue.markDone(speakId);

			//在主线程，通知播放完毕
			if (mainHandler != null && watchListener != null)
			{
				mainHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								if (watchListener != null)
								{
									watchListener.onFinished(speakId);
								}
							}
						});
			}
		}
	}

	class SpeakThread extends Thread
	{
		private volatile boolean stopRequested = false;
		public synchronized void requestStop()
		{
			stopRequested = true;
			notify();
		}

		@Override
		public void run()
		{
			while (true)
			{
				Logger.debug("TtsServer", "server is running");

				if (speakQueue == null || !speakQueue.hasPending())
				{
					synchronized (this)
					{
						try
						{
							// pending is checked again under the monitor that wakeSpeaker and
							// requestStop notify. A wake that arrives just before wait is
							// therefore not lost.
							if (!stopRequested && (speakQueue == null || !speakQueue.hasPending()))
							{
								wait();
							}
						} catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
				}
				else
				{
					String content = "";
					// The id and the chunk are read under one lock so that both come from the same
					// enqueue.
					synchronized(speakQueue)
					{
						currentSpeakId = speakQueue.getSpeakId();
						content = speakQueue.nextChunk();
					}
					if (!StringUtils.isEmpty(content))
					{
						int ret =  TtsJni.JniSpeak(content);
						Logger.debug("TtsServer","speak finish:"+ret);

						//播报结束标志
						notifySpeakDone(currentSpeakId);
					}
				}

				// This is checked after each pass, so a stop request waits for any JniSpeak call
				// in progress to return.
				if (stopRequested)
        		{
        			return;
        		}
			}
		}
	}

	class OutputCallback implements TtsOutputListener
	{
		public boolean onOutput(int nSize, byte[] abData)
		{
			return writeAudio(abData, 0, nSize);
		};


		public void onProgress(int nPos)
		{
			// Progress for any id other than the one being spoken is ignored. The reported
			// position is the consumed count plus the engine's offset.
			if (speakQueue == null || speakQueue.getSpeakId() != currentSpeakId)
			{
				return;
			}

			//设置播放偏移量
			speakQueue.setOffset(nPos);

			//播放进度
			final int offset = speakQueue.getNextPosition();

			//监听播放进度
			if (mainHandler != null && watchListener != null)
			{
				mainHandler.post(
						new Runnable()
						{
							@Override
							public void run()
							{
								if (watchListener != null)
								{
									watchListener.onPosition(currentSpeakId, offset);
								}
							}
						});
			}
		};;
	}
	private Handler mainHandler;

	//播放队列
	class SpeakQueue
	{
		//是否有待播放的内容
		private boolean pending = false;
		//播放偏移量
		private int offset = 0;
		//已消费的字数
		private int consumed = 0;
		//播放ID
		private int speakId = 0;
		//播放内容
		private String text;

		public synchronized boolean hasPending()
		{
			return pending;
		}

		public synchronized void markDone(int speakId)
		{
			// Id 0 clears pending whatever the current id is; any other id clears it only if it
			// matches.
			if (speakId == this.speakId || speakId == 0)
			{
				pending = false;
			}
		}

		public synchronized void setOffset(int offset)
		{
			this.offset = offset;
		}

		public synchronized int getNextPosition()
		{
			return consumed + offset;
		}

		/**
		 * 如果未播报完毕，从需要播放的内容里返回未播报的内容
		 */
		public synchronized String nextChunk()
		{
			// Adds the last offset to consumed and returns the text from index (consumed + offset)
			// / 2. Example: with consumed 0 and offset 10, consumed becomes 10 and the text starts
			// at index 10. With both at 0, the whole text is returned.
			consumed += offset;
			return text.substring((consumed + offset) / 2);
		}

		public synchronized int getSpeakId()
		{
			return speakId;
		}


		/**
		 * 重置偏移量、已消费字数、播放内容、播放ID
		 */
		public synchronized void enqueue(int speakId, String text)
		{
			this.offset = 0;
			this.consumed = 0;
			this.speakId = speakId;
			this.text = new String(text);
		}

		/**
		 * 将pending置为true,通知线程可以工作了
		 */
		public void wakeSpeaker()
		{
			// pending is set under the queue's lock, and the thread is notified on its own
			// monitor, which is the one SpeakThread waits on.
			synchronized (this)
			{
				pending = true;
			}
			if (speakThread != null)
			{
				synchronized(speakThread)
				{
					//通知线程启动
					speakThread.notify();
				}
			}
		}
	};
}
