package com.quarinor.speaker.player.helpers;

/**
 * Audio focus and ducking state of a player: whether it holds focus, whether it is ducked, and
 * the volume steps of a duck ramp (current, target, original volume and the step sizes). The
 * player itself drives android.media.AudioManager with these values.
 */
public class AudioManagerHelper {
    private boolean hasAudioFocus;
    private boolean audioDucked;
    private int originalVolume;
    private int currentVolume;
    private int targetVolume;
    private int stepDownIncrement;
    private int stepUpIncrement;

    public boolean hasAudioFocus() {
        return hasAudioFocus;
    }

    public void setHasAudioFocus(boolean hasAudioFocus) {
        this.hasAudioFocus = hasAudioFocus;
    }

    public boolean isAudioDucked() {
        return audioDucked;
    }

    public void setAudioDucked(boolean audioDucked) {
        this.audioDucked = audioDucked;
    }

    public int getOriginalVolume() {
        return originalVolume;
    }

    public void setOriginalVolume(int originalVolume) {
        this.originalVolume = originalVolume;
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public void setCurrentVolume(int currentVolume) {
        this.currentVolume = currentVolume;
    }

    public int getTargetVolume() {
        return targetVolume;
    }

    public void setTargetVolume(int targetVolume) {
        this.targetVolume = targetVolume;
    }

    public int getStepDownIncrement() {
        return stepDownIncrement;
    }

    public void setStepDownIncrement(int stepDownIncrement) {
        this.stepDownIncrement = stepDownIncrement;
    }

    public int getStepUpIncrement() {
        return stepUpIncrement;
    }

    public void setStepUpIncrement(int stepUpIncrement) {
        this.stepUpIncrement = stepUpIncrement;
    }
}
