/*
 * Keeps a single process-wide helper that turns the music light effect on only while both the user
 * setting and playback allow it. The constructor reads the saved user setting from
 * PlayerVisualizer and registers for message type 4. notifyMsg updates the user flag and the gain
 * and mode values, while enable and disable track playback. Both paths change the flags under the
 * instance lock before switching the visualizer.
 */
package com.quarinor.speaker.player.helpers;

import android.content.Context;
import android.os.MessageDispatchManager;

import com.quarinor.speaker.player.PlayerVisualizer;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;

public class PlayerVisualizerHelper implements MessageDispatchManager.MessageReceiver {
	private final static String TAG = "PlayerVisualizer";

	private static PlayerVisualizerHelper mPVHelper = null;
	private Context mContext;
	private PlayerVisualizer mPlayerVisualizer;
	private MessageDispatchManager mMsgManager;
	private boolean mUserEnable;
	private boolean mPlayingMusic;

	private PlayerVisualizerHelper(Context context) {
		mPlayerVisualizer = new PlayerVisualizer(0, context);
		mUserEnable = mPlayerVisualizer.getUserLightEnable();
		mPlayingMusic = false;
		mMsgManager = (MessageDispatchManager) context.getSystemService("msgcenter");
		mMsgManager.registerMessageReceiver(this, 4);
		mContext = context;
	}

	/**
	 * Creates the instance on the first call and returns it afterwards, so a context passed on a
	 * later call is ignored.
	 */
	public static PlayerVisualizerHelper obtain(Context context) {
		if (mPVHelper == null) {
			mPVHelper = new PlayerVisualizerHelper(context);
		}
		return mPVHelper;
	}

	@Override
	public void notifyMsg(int what, int arg1, int arg2, Object data) {
		if (what == 4) {
			switch (arg1) {
				case Constant.PLAYER_MISIC_LIGHT_ONOFF:
					synchronized (this) {
						// Any nonzero arg2 counts as enabled. A repeated value changes nothing and
						// sends no status report.
						boolean userEnable = arg2 != 0;
						Logger.d(TAG + " userEnable: " + userEnable);
						Logger.d(TAG + " mUserEnable: " + mUserEnable);
						if (mUserEnable != userEnable) {
							mUserEnable = userEnable;
							mPlayerVisualizer.setUserLightEnable(mUserEnable);
							if (mUserEnable && mPlayingMusic) {
								mPlayerVisualizer.enable();
							} else {
								mPlayerVisualizer.disable();
							}
							MessageHelper.reportAmbientLightStatus(mContext, 0, mUserEnable);
						}
					}
					break;
				case Constant.PLAYER_MISIC_LIGHT_CHROMA:
					// The chroma, luma and mode commands pass arg2 straight through without taking
					// the lock.
					mPlayerVisualizer.setChromaGain(arg2);
					break;
				case Constant.PLAYER_MISIC_LIGHT_LUMA:
					mPlayerVisualizer.setLumaGain(arg2);
					break;
				case Constant.PLAYER_MISIC_LIGHT_MODE:
					mPlayerVisualizer.setScalingMode(arg2);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 正在播放时，若用户同意灯效，则启动灯效。
	 */
	synchronized public void enable() {
		// Playback is recorded even when the user setting is off, so a later user enable turns the
		// effect on at once.
		mPlayingMusic = true;
		if (mUserEnable && mPlayingMusic) {
			mPlayerVisualizer.enable();
		}
	}

	/**
	 * 无论正在播放还是停止播放都反初始化灯效。起到关灯的作用。
	 */
	synchronized public void disable() {
		mPlayingMusic = false;
		mPlayerVisualizer.disable();
	}

	/**
	 * @return 返回用户面版是否同意使用灯效功能.
	 */
	public boolean getUserEnable() {
		return mUserEnable;
	}
}
