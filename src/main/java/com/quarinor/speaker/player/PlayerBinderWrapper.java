/*
 * Exposes an AbsPlayer to other processes through an IPlayer binder and sends the player's events
 * back to registered IPlayerCallback clients. Most commands are handed to the shared EchoExecutor,
 * and the binder thread blocks on the Future for the player's answer. getCurrentSongName,
 * getPlayMode and isPlaying instead call the player directly on the binder thread. The void
 * commands are queued and return at once. Player events reach the two synchronized notify methods
 * through mPlayerListener, which broadcasts them over mCallbacks.
 */
package com.quarinor.speaker.player;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.model.AbsPlayer;
import com.quarinor.speaker.player.model.PlayAllStates;
import com.quarinor.speaker.player.model.PlayPositionInfo;
import com.quarinor.speaker.player.model.PlayRequestInfo;
import com.quarinor.speaker.player.model.PlaySong;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class PlayerBinderWrapper {

    private static final String TAG = PlayerBinderWrapper.class.getSimpleName();

    /**
     * The one player that every binder command and destroy delegate to; it is set only in the
     * constructor.
     */
    private AbsPlayer mPlayer;

    /**
     * Holds the clients added by registerCallback; RemoteCallbackList drops a client by itself
     * when that client's process dies.
     */
    private RemoteCallbackList<IPlayerCallback> mCallbacks = new RemoteCallbackList<>();

    public PlayerBinderWrapper(AbsPlayer player){
        mPlayer = player;
        // Field initializers run before the constructor body, so mPlayerListener is already
        // non-null here even though it is declared further down.
        mPlayer.addListener(mPlayerListener);
    }

    /**
     * getBinder always returns this same stub, so every client that binds drives the same player
     * through it.
     */
    private final IPlayer.Stub mBinder = new IPlayer.Stub() {
        @Override
        public boolean start() {
            Logger.i(TAG + " CMD: start");
            // submit plus get makes the binder thread wait until the player call has finished on
            // the executor, so the client receives the player's real return value.
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.start();
                }
            });
            // If get throws, because the task threw or the wait was interrupted, false is
            // returned; the client then cannot tell a failure from a player that answered false.
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean play(final PlayRequestInfo playRequestInfo, final boolean startSelf) {
            Logger.i(TAG + " CMD: play: " + playRequestInfo);
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.play(playRequestInfo, startSelf);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean playIndex(final int index, final boolean startSelf) throws RemoteException {
            Logger.i(TAG + " CMD: playIndex: " + index);
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.playIndex(index, startSelf);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean startFadeIn(final long duration) {
            Logger.i(TAG + " CMD: startFadeIn: " + duration);
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.startFadeIn(duration);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean stopFadeOut(final long duration) {
            Logger.i(TAG + " CMD: stopFadeOut: " + duration);
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.stopFadeOut(duration);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean pause() {
            Logger.i(TAG + " CMD: pause");
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.pause();
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean stop() {
            Logger.i(TAG + " CMD: stop");
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.stop();
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean playPre(final boolean startSelf) {
            Logger.i(TAG + " CMD: playPre");
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.playPre(startSelf);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean playNext(final boolean startSelf) {
            Logger.i(TAG + " CMD: playNext");
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.playNext(startSelf);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public boolean setPlayMode(final int mode) {
            Logger.i(TAG + " CMD: setPlayMode");
            Future<Boolean> futureResult = EchoExecutor.getInstance().submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return mPlayer.setPlayMode(mode);
                }
            });
            boolean result = false;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public PlaySong getCurrentSongName() {
            Logger.i(TAG + " CMD: getCurrentSongName");
            return mPlayer.getCurrentSongName();
        }

        @Override
        public int getPlayMode() {
            Logger.i(TAG + " CMD: getPlayMode");
            return mPlayer.getPlayMode();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            Logger.i(TAG + " CMD: isPlaying");
            return mPlayer.isPlaying();
        }

        @Override
        public PlayAllStates getPlayAllStates() throws RemoteException {
            Logger.i(TAG + " CMD: getPlayAllStates");
            // Unlike the three direct getters, this read goes through the executor, so it waits
            // for the command already running on it.
            Future<PlayAllStates> futureResult = EchoExecutor.getInstance().submit(new Callable<PlayAllStates>() {
                @Override
                public PlayAllStates call() {
                    return mPlayer.getPlayAllStates();
                }
            });
            // null stays the result when get throws, so the client has to handle a null state
            // object.
            PlayAllStates result = null;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public PlayPositionInfo getPlayPosition() throws RemoteException {
            Logger.i(TAG + " CMD: getPlayPosition");
            Future<PlayPositionInfo> futureResult = EchoExecutor.getInstance().submit(new Callable<PlayPositionInfo>() {
                @Override
                public PlayPositionInfo call() {
                    return mPlayer.getPlayPosition();
                }
            });
            // As with getPlayAllStates, the client receives null if the wait fails.
            PlayPositionInfo result = null;
            try{
                result = futureResult.get();
            }catch (Exception ignore){}
            return result;
        }

        @Override
        public void ackNewPage(final PlayRequestInfo playRequestInfo) throws RemoteException {
            Logger.i(TAG + " CMD: ackNewPage");
            // execute does not wait: the client's call returns before ackNewPage runs, and the
            // client never sees its outcome.
            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mPlayer.ackNewPage(playRequestInfo);
                }
            });
        }

        @Override
        public void startServer() {
            Logger.i(TAG + " CMD: startServer");
            // startServer and stopServer are also fire-and-forget, so two calls made close
            // together reach the player in whatever order the executor runs them.
            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mPlayer.startServer();
                }
            });
        }

        @Override
        public void stopServer() {
            Logger.i(TAG + " CMD: stopServer");
            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mPlayer.stopServer();
                }
            });
        }

        @Override
        public void registerCallback(IPlayerCallback cb) throws RemoteException {
            Logger.i(TAG + " CMD: registerCallback");
            // RemoteCallbackList keys entries by the callback's binder, so registering the same
            // client twice leaves one entry.
            mCallbacks.register(cb);
        }

        @Override
        public void unregisterCallback(IPlayerCallback cb) throws RemoteException {
            Logger.i(TAG + " CMD: unregisterCallback");
            // Unregistering a client that was never registered leaves the list unchanged.
            mCallbacks.unregister(cb);
        }
    };

    /**
     * Calls arrive on whatever thread the player reports from. notifyOnMediaState and
     * notifyReqNewPage are synchronized, because a second beginBroadcast before finishBroadcast
     * throws IllegalStateException.
     */
    private PlayerListener mPlayerListener = new PlayerListener() {
        @Override
        public void onMediaState(Player player, int state, PlayPositionInfo info) {
            // The notify methods already catch each client's RemoteException, so this catch only
            // satisfies their declared throws clause.
            try {
                notifyOnMediaState(state, info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onReqNewPage(int type) {
            try {
                notifyReqNewPage(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    };

    public IPlayer.Stub getBinder(){
        return mBinder;
    }

    public void destroy(){
        // The player's destroy is queued before shutdown is called, so it is submitted while the
        // executor is still taking work; the method returns without waiting for it.
        EchoExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                mPlayer.destroy();
            }
        });
        EchoExecutor.getInstance().shutdown();
    }

    private synchronized void notifyOnMediaState(int state, PlayPositionInfo info) throws RemoteException {
        // beginBroadcast takes a snapshot of the clients and returns its size; a client registered
        // during the loop gets this event only on the next broadcast.
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            // The per-client catch keeps one failing client from stopping the loop: with three
            // clients, if the second throws, the first and third still get the state.
            try {
                mCallbacks.getBroadcastItem(i).onMediaState(state, info);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // finishBroadcast must come after every beginBroadcast, or the next broadcast fails;
        // nothing in the loop body can throw past the per-client catch, so this line is always
        // reached.
        mCallbacks.finishBroadcast();
    }

    private synchronized void notifyReqNewPage(int type) throws RemoteException {
        // Same snapshot-and-broadcast steps as notifyOnMediaState, but it sends onReqNewPage with
        // the requested type.
        final int N = mCallbacks.beginBroadcast();
        for (int i=0; i<N; i++) {
            try {
                // type is forwarded as the player gave it; the meaning of its values is set
                // between the player and its clients.
                mCallbacks.getBroadcastItem(i).onReqNewPage(type);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }



}
