package com.quarinor.speaker.player.tester;

/**
 * Told the result of each player command the tester sent (command number, success).
 */
public interface IPlayerResponseListener {

    void onResponse(int command, boolean result);
}
