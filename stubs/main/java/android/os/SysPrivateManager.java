/*
 * Stand-in for the speaker ROM's private system service "FXSystemPrivate". Only the system mode is
 * used: 0 is the normal mode.
 */
package android.os;

public class SysPrivateManager {

    private final int mSysMode;

    public SysPrivateManager(int sysMode) {
        mSysMode = sysMode;
    }

    public int getSysMode() {
        return mSysMode;
    }
}
