package com.quarinor.speaker.player.swig;

/**
 * Constants of the receiver module, shared by Shairport through implementation.
 */
public interface ShairportConstants {
}
