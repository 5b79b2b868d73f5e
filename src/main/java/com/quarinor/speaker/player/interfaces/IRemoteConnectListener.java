package com.quarinor.speaker.player.interfaces;

/**
 * Told when a RemotePlayer's service binds or its binder dies.
 */
public interface IRemoteConnectListener {

    void onRemoteConnected(Player player);

    void onRemoteDisconnected(Player player);
}
