/*
 * Implements Player by forwarding each call to a service bound through the IPlayer binder
 * interface. connectRemoteService binds and waits up to two seconds for onServiceConnected, which
 * stores the interface, links the death recipient and registers the callback stub. While unbound,
 * calls return false, null or the default play mode; startServer and stopServer instead tell the
 * listener the player is stopped. Service callbacks and connect or disconnect notices are posted
 * to EchoExecutor, so listeners run there rather than on the binder thread. When the service
 * process dies, the interface is cleared and the service is bound again.
 */
package com.quarinor.speaker.player.model;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.quarinor.speaker.player.EchoExecutor;
import com.quarinor.speaker.player.IPlayer;
import com.quarinor.speaker.player.IPlayerCallback;
import com.quarinor.speaker.player.interfaces.IRemoteConnectListener;
import com.quarinor.speaker.player.interfaces.Player;
import com.quarinor.speaker.player.interfaces.PlayerListener;
import com.quarinor.speaker.player.logger.Logger;
import com.quarinor.speaker.player.util.Constant;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class RemotePlayer implements Player {
    private static final String TAG = RemotePlayer.class.getSimpleName();
    private Context mContext;

    /**
     * A new latch is made for each connect, and onServiceConnected releases it.
     */
    private CountDownLatch mCountDownLatch;

    /**
     * The service class that connectRemoteService binds to by explicit intent.
     */
    private Class mRemoteServiceClass;

    /**
     * Set in onServiceConnected and cleared on unbind or binder death. Every forwarding call
     * checks it first.
     */
    private IPlayer mIPlayer;
    private PlayerListener mPlayerListener;
    private IRemoteConnectListener mIRemoteConnectListener;

    public RemotePlayer(Context context, Class clazz) {
        mContext = context;
        mRemoteServiceClass = clazz;
    }

    /**
     * Blocks the caller for up to two seconds and returns even if the binding has not completed,
     * leaving mIPlayer null so calls return defaults. An interrupt is printed and the method
     * returns. The instance lock is held throughout, so player calls on this object wait until it
     * returns.
     */
    public synchronized void connectRemoteService() {
        mCountDownLatch = new CountDownLatch(1);

        Intent binderIntent = new Intent(mContext, mRemoteServiceClass);
        mContext.bindService(binderIntent, mConnection, Context.BIND_AUTO_CREATE);

        try {
            mCountDownLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unbinds first, then unlinks and clears the interface. Further calls then return defaults and
     * a later death is not reported.
     */
    public synchronized void disconnectRemoteService() {
        mContext.unbindService(mConnection);
        // Unbound: calls no longer go to the service, and its death no longer rebinds it.
        if (mIPlayer != null) {
            mIPlayer.asBinder().unlinkToDeath(mDeathRecipient, 0);
            mIPlayer = null;
        }
    }

    /**
     * Each forwarding method below follows this pattern: when bound, it returns the service's
     * answer; when unbound or when the remote call throws, it prints the error and returns false.
     * The instance lock keeps mIPlayer from being cleared between the check and the call.
     */
    @Override
    public synchronized boolean start() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean play(PlayRequestInfo playRequestInfo, boolean startSelf) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.play(playRequestInfo, startSelf);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean playIndex(int index, boolean startSelf) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.playIndex(index, startSelf);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean startFadeIn(long interval) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.startFadeIn(interval);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean stopFadeOut(long interval) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.stopFadeOut(interval);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean pause() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.pause();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean stop() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean playPre(boolean autoStart) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.playPre(autoStart);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean playNext(boolean autoStart) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.playNext(autoStart);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public synchronized boolean setPlayMode(int playMode) {
        if (mIPlayer != null) {
            try {
                return mIPlayer.setPlayMode(playMode);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the service's current PlaySong, or null when unbound or when the remote call fails.
     */
    @Override
    public synchronized PlaySong getCurrentSongName() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.getCurrentSongName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public synchronized int getPlayMode() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.getPlayMode();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The fallback mode when no service answers.
        return Constant.PLAY_MODE_DEFAULT;
    }

    @Override
    public synchronized boolean isPlaying() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.isPlaying();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Null when unbound or when the remote call fails, so callers must check.
     */
    @Override
    public synchronized PlayAllStates getPlayAllStates() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.getPlayAllStates();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null when unbound or when the remote call fails, so callers must check.
     */
    @Override
    public synchronized PlayPositionInfo getPlayPosition() {
        if (mIPlayer != null) {
            try {
                return mIPlayer.getPlayPosition();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * If the service cannot be reached, the listener is told MEDIA_STOPPED synchronously on the
     * caller's thread with a null position. A successful call returns before that.
     */
    @Override
    public synchronized void startServer() {
        if (mIPlayer != null) {
            try {
                mIPlayer.startServer();
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mPlayerListener != null) {
            mPlayerListener.onMediaState(this, Constant.MEDIA_STOPPED, null);
        }
    }

    /**
     * Same fallback as startServer: without a working service, the listener gets MEDIA_STOPPED
     * with a null position.
     */
    @Override
    public synchronized void stopServer() {
        if (mIPlayer != null) {
            try {
                mIPlayer.stopServer();
                return;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        if (mPlayerListener != null) {
            mPlayerListener.onMediaState(this, Constant.MEDIA_STOPPED, null);
        }
    }

    /**
     * Takes the instance lock through disconnectRemoteService.
     */
    @Override
    public void destroy() {
        disconnectRemoteService();
    }

    /**
     * Sends nothing when unbound, and a remote failure is only printed.
     */
    @Override
    public synchronized void ackNewPage(PlayRequestInfo playRequestInfo) {
        if (mIPlayer != null) {
            try {
                mIPlayer.ackNewPage(playRequestInfo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Holds a single listener; a new one replaces the previous one.
     */
    public void addListener(PlayerListener playerListener) {
        mPlayerListener = playerListener;
    }

    /**
     * Clears whichever listener is set; the argument is not compared.
     */
    public void removeListener(PlayerListener playerListener) {
        mPlayerListener = null;
    }

    /**
     * Holds a single connect listener, so a new one replaces the previous one.
     */
    public void addRemoteConnectListener(IRemoteConnectListener listener) {
        mIRemoteConnectListener = listener;
    }

    public void removeRemoteConnectListener(IRemoteConnectListener listener) {
        mIRemoteConnectListener = null;
    }

    /**
     * Runs when the service process dies. It clears the interface under the instance lock, binds
     * again (waiting up to two seconds on this thread) and then posts the disconnected notice to
     * the executor.
     */
    private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Logger.e(TAG + " Binder失效");
            // The instance lock of the player calls, so none is between its null check and its
            // call when the field is cleared.
            synchronized (RemotePlayer.this) {
                if (mIPlayer == null) {
                    return; // unbound by destroy while this notice was on its way
                }
                mIPlayer.asBinder().unlinkToDeath(mDeathRecipient, 0);
                mIPlayer = null;
            }
            // Called outside the synchronized block, so the instance lock is not already held
            // while the rebind waits.
            connectRemoteService();

            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mIRemoteConnectListener != null) {
                        mIRemoteConnectListener.onRemoteDisconnected(RemotePlayer.this);
                    }
                }
            });
        }
    };

    /**
     * Supplies the binder to this player and releases the waiting connect.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Logger.i(TAG + " Service has connected");
            // Locks the class object rather than this instance. This block therefore does not wait
            // for the instance lock that connectRemoteService holds while it awaits the latch.
            synchronized (RemotePlayer.class) {
                mIPlayer = IPlayer.Stub.asInterface(service);
                try {
                    mIPlayer.asBinder().linkToDeath(mDeathRecipient, 0);
                    // If linkToDeath throws, registration is skipped. The interface stays set and
                    // the latch is still released.
                    mIPlayer.registerCallback(mPlayerCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                mCountDownLatch.countDown();
            }

            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mIRemoteConnectListener != null) {
                        mIRemoteConnectListener.onRemoteConnected(RemotePlayer.this);
                    }
                }
            });
        }

        // Only logs; rebinding is handled by the death recipient.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.e(TAG + " Service has unexpectedly disconnected");
        }
    };

    // Callbacks are forwarded to the executor before reaching the PlayerListener.
    private IPlayerCallback.Stub mPlayerCallback = new IPlayerCallback.Stub() {

        // The state and position are captured for the executor task. The listener is read when the
        // task runs, so one removed before then is not called.
        @Override
        public void onMediaState(final int state, final PlayPositionInfo playPositionInfo) throws
                RemoteException {
            Logger.i(TAG + " Callback: onMediaPlaying state: " + state);

            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerListener != null) {
                        mPlayerListener.onMediaState(RemotePlayer.this, state, playPositionInfo);
                    }
                }
            });
        }

        // Posted like onMediaState, so page requests reach the listener in executor order.
        @Override
        public void onReqNewPage(final int pageNumber) throws RemoteException {
            Logger.i(TAG + " Callback: onReqNewPage : " + pageNumber);

            EchoExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mPlayerListener != null) {
                        mPlayerListener.onReqNewPage(pageNumber);
                    }
                }
            });
        }
    };

    @Override
    public String toString() {
        return "RemotePlayer{" +
                "mRemoteServiceClass=" + mRemoteServiceClass.getSimpleName() +
                '}';
    }
}
