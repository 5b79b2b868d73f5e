package com.quarinor.speaker.player.mhdInterface;

/**
 * One song of the Unisound song look-up's musicinfo list. MhdMusicApi hands it back whole and
 * reads none of its fields, so none are declared.
 */
public class UniSoundTrackLink {
}
