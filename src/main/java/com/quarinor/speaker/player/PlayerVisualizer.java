package com.quarinor.speaker.player;

import android.content.Context;
import android.media.audiofx.Visualizer;

import com.quarinor.speaker.player.helpers.SPHelper;
import com.quarinor.speaker.player.light.LedLight;
import com.quarinor.speaker.player.logger.Logger;

/**
 * Music light effect. While enabled it listens to an audio session (0 = the output mix) through a
 * Visualizer and turns each FFT capture into one colour for the LEDs: the peak of the low band
 * gives red, the middle band green, the high band blue. The luma gain scales the brightness, the
 * chroma gain the distance of the colour from grey; both are percentages (100 = as captured). The
 * scaling mode is the Visualizer's (SCALING_MODE_NORMALIZED or SCALING_MODE_AS_PLAYED).
 */
public class PlayerVisualizer {
    private static final String TAG = "PlayerVisualizer";
    private static final String SP_NAME_USER_LIGHT_ENABLE = "MUSIC_LIGHT_USER_ENABLE";
    private static final long LED_MASK_ALL = 0xFFFFFFFFL;
    private static final int CAPTURE_SIZE = 128;
    private static final double GAIN_UNITY = 100.0;

    private final int mSession;
    private final Context mContext;
    private Visualizer mVisualizer;
    private int mLumaGain = 100;
    private int mChromaGain = 100;
    private int mScalingMode = Visualizer.SCALING_MODE_NORMALIZED;

    private final Visualizer.OnDataCaptureListener mCaptureListener = new Visualizer.OnDataCaptureListener() {
        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            synchronized (PlayerVisualizer.this) {
                // A capture still queued when disable() ran must not light the LEDs again.
                if (visualizer == mVisualizer) {
                    LedLight.setColor(LED_MASK_ALL, toColor(fft));
                }
            }
        }
    };

    public PlayerVisualizer(int session, Context context) {
        mSession = session;
        mContext = context;
    }

    /**
     * The user's on/off choice, kept in the preferences; on until the user turns it off.
     */
    public boolean getUserLightEnable() {
        return SPHelper.getIntValue(mContext, SP_NAME_USER_LIGHT_ENABLE, 1) != 0;
    }

    public void setUserLightEnable(boolean enable) {
        SPHelper.setIntValue(mContext, SP_NAME_USER_LIGHT_ENABLE, enable ? 1 : 0);
    }

    /**
     * Starts listening; does nothing while already listening.
     */
    public synchronized void enable() {
        if (mVisualizer != null) {
            return;
        }
        Visualizer visualizer = null;
        try {
            visualizer = new Visualizer(mSession);
            visualizer.setCaptureSize(CAPTURE_SIZE);
            visualizer.setScalingMode(mScalingMode);
            visualizer.setDataCaptureListener(mCaptureListener, Visualizer.getMaxCaptureRate(), false, true);
            visualizer.setEnabled(true);
            mVisualizer = visualizer;
            Logger.d(TAG + " enable session: " + mSession);
        } catch (RuntimeException e) {
            Logger.e(TAG + " enable: " + e);
            if (visualizer != null) {
                visualizer.release();
            }
        }
    }

    /**
     * Stops listening and turns the LEDs off.
     */
    public synchronized void disable() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
            Logger.d(TAG + " disable");
        }
        LedLight.setColor(LED_MASK_ALL, 0);
    }

    public synchronized void setLumaGain(int gain) {
        mLumaGain = gain;
    }

    public synchronized void setChromaGain(int gain) {
        mChromaGain = gain;
    }

    public synchronized void setScalingMode(int mode) {
        mScalingMode = mode;
        if (mVisualizer != null) {
            mVisualizer.setScalingMode(mode);
        }
    }

    /**
     * fft holds CAPTURE_SIZE / 2 bins as (real, imaginary) byte pairs; bin 0 is DC.
     */
    private int toColor(byte[] fft) {
        int bins = fft.length / 2;
        int red = peak(fft, 1, bins / 8);
        int green = peak(fft, bins / 8, bins / 2);
        int blue = peak(fft, bins / 2, bins);
        int grey = (red + green + blue) / 3;
        return (shape(red, grey) << 16) | (shape(green, grey) << 8) | shape(blue, grey);
    }

    private static int peak(byte[] fft, int from, int to) {
        double peak = 0;
        for (int k = from; k < to; k++) {
            peak = Math.max(peak, Math.hypot(fft[2 * k], fft[2 * k + 1]));
        }
        return (int) Math.min(255, peak * 2);
    }

    private int shape(int level, int grey) {
        double value = (grey + (level - grey) * mChromaGain / GAIN_UNITY) * mLumaGain / GAIN_UNITY;
        return (int) Math.max(0, Math.min(255, value));
    }
}
