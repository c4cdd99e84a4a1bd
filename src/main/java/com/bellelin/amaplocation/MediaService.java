/*
 * Keeps the process active by looping a bundled raw audio clip with a partial wake lock. Every 5
 * seconds the handler runnable checks whether AmapService is running and starts it if it is not.
 * The constructor sets INSTANCE, creates the static player, and calls play on a new thread. stop
 * releases the player and cancels the periodic check.
 */
package com.bellelin.amaplocation;

import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.bellelin.amaplocation.util.ServiceUtil;

// 循环播放音频保持进程活跃，并定期确认定位服务仍在运行
public class MediaService {
	static MediaPlayer mediaPlayer;
	ContextWrapper context;


	final static int POSITION_INTERVAL = 5000;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs MediaService, so
	 * construction needs a thread that has a looper.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};

	private Runnable myRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposts itself first, so the 5-second cycle keeps going whatever the rest of the run
			// does.
			myHandler.postDelayed(this, POSITION_INTERVAL);
			if (mediaPlayer != null) {
				// Example: at position 125400 ms with duration 250000 ms, s is 125, d is 250, and
				// the text is "02:05, 50%". If the duration is under a second, d is 0 and the
				// double division gives Infinity or NaN instead of throwing.
				int s = Math.round(mediaPlayer.getCurrentPosition() / 1000);
				int d = mediaPlayer.getDuration() / 1000;
				startService(String.format("%02d:%02d, %.0f%%", s / 60, s % 60, (double) s * 100 / d));
			}
		}
	};

	static MediaService INSTANCE;
	public static MediaService getInstance() {
		return INSTANCE;
	}

	public static MediaService start(ContextWrapper context) {
		return new MediaService(context);
	}

	public long serviceId = 0;
	public String entityName = "";
	public void stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		mediaPlayer = null;
		myHandler.removeCallbacks(myRunnable);
	}

	static long count = 0;
	private void startService(String status) {
		count++;
		// The restart intent has no extras, so AmapService keeps the values that startLocation gave.
		boolean isRunning = ServiceUtil.isServiceRunning(this.context, "com.bellelin.amaplocation.AmapService");
		if (!isRunning) {
			Intent intent = new Intent(this.context, AmapService.class);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				this.context.startForegroundService(intent);
			} else {
				this.context.startService(intent);
			}
		}
	}

	public MediaService(ContextWrapper context) {
		INSTANCE = this;
		this.context = context;

		// R here resolves to com.bellelin.amaplocation.R, the class in this package.
		mediaPlayer = MediaPlayer.create(context, R.raw.no_notice);
		// Holding a partial wake lock during playback needs the WAKE_LOCK permission.
		mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		mediaPlayer.setLooping(true);

		new Thread(new Runnable() {

			@Override
			public void run() {
				play();
			}
		}).start();
	}

	public void play() {
		startService("开始播放");
		mediaPlayer.start();
		myHandler.postDelayed(myRunnable, POSITION_INTERVAL);

		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer player) {
				mediaPlayer.start();
			}
		});

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Removes the pending check before play posts a new one, so only one check cycle
				// stays queued.
				myHandler.removeCallbacks(myRunnable);
				play();
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mediaPlayer != null && mediaPlayer.isPlaying() ) {
					mediaPlayer.seekTo(0);
					myHandler.postDelayed(myRunnable, POSITION_INTERVAL);
				} else {
					myHandler.removeCallbacks(myRunnable);
					play();
				}
				// Returning false makes MediaPlayer also call the completion listener, which calls
				// play again.
				return false;
			}
		});
	}
}
