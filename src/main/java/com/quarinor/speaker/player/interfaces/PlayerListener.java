package com.quarinor.speaker.player.interfaces;

import com.quarinor.speaker.player.model.PlayPositionInfo;

/**
 * Receives a player's state changes and its requests for the next page of a paged list.
 */
public interface PlayerListener {

    void onMediaState(Player player, int state, PlayPositionInfo playPositionInfo);

    void onReqNewPage(int pageNumber);
}
