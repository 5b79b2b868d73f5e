package com.quarinor.speaker.player.mhdInterface;

/**
 * A track's link as the MHD music server answers it. MhdMusicApi hands it back whole and reads
 * none of its fields, so none are declared.
 */
public class TrackLink {
}
