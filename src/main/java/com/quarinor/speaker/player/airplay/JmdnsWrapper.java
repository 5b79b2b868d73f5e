/*
 * Advertises the receiver as one mDNS service record through a single JmDNS instance. The host
 * name and hardware address must be set before registerService, because the instance name is built
 * from them at that moment. Each registration replaces the record advertised before it, and
 * tearDown withdraws the record and closes JmDNS, so a later registration starts again with a new
 * instance.
 */
package com.quarinor.speaker.player.airplay;

import com.quarinor.speaker.player.logger.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Advertises the AirPlay receiver over mDNS as a RAOP service named "HWADDR@hostname", and
 * withdraws it in tearDown. JmDNS binds to the interface of -Dnet.mdns.interface when it is set.
 */
public class JmdnsWrapper {

    private static final String TAG = JmdnsWrapper.class.getSimpleName();
    private static final String RAOP_TYPE = "_raop._tcp.local.";

    private String mHostName;
    private String mHardwareAddress;
    /**
     * Created on the first registerService and reused by later calls until tearDown.
     */
    private JmDNS mJmdns;
    /**
     * The record currently advertised, kept so it can be withdrawn; null after tearDown.
     */
    private ServiceInfo mServiceInfo;

    public void setHostName(String hostName) {
        mHostName = hostName;
    }

    public void setHardwareAddressString(String hardwareAddress) {
        mHardwareAddress = hardwareAddress;
    }

    public synchronized void registerService(int port) {
        try {
            if (mJmdns == null) {
                mJmdns = JmDNS.create();
            }
            // Withdraw the earlier record first, so that this object advertises at most one
            // record, e.g. when called again with another port.
            if (mServiceInfo != null) {
                mJmdns.unregisterService(mServiceInfo);
            }
            Map<String, String> txt = new HashMap<>();
            txt.put("txtvers", "1");
            txt.put("ch", "2");
            txt.put("cn", "0,1");
            txt.put("et", "0,1");
            txt.put("ek", "1");
            txt.put("sr", "44100");
            txt.put("ss", "16");
            txt.put("pw", "false");
            txt.put("sm", "false");
            txt.put("sv", "false");
            txt.put("tp", "UDP");
            txt.put("vn", "3");
            // A hardware address 001122AABBCC and host name speaker give the instance name
            // "001122AABBCC@speaker"; weight and priority are both 0.
            mServiceInfo = ServiceInfo.create(RAOP_TYPE, mHardwareAddress + "@" + mHostName, port, 0, 0, txt);
            mJmdns.registerService(mServiceInfo);
            Logger.i(TAG + " registered " + mServiceInfo.getQualifiedName() + " port " + port);
        } catch (IOException e) {
            // A failure is only logged; the caller gets no signal.
            Logger.e(TAG + " registerService failed: " + e);
        }
    }

    public synchronized void tearDown() {
        if (mJmdns == null) {
            return;
        }
        if (mServiceInfo != null) {
            mJmdns.unregisterService(mServiceInfo);
            mServiceInfo = null;
        }
        try {
            mJmdns.close();
        } catch (IOException e) {
            Logger.e(TAG + " close failed: " + e);
        }
        // Dropped so that the next registerService creates a new instance instead of reusing a
        // closed one.
        mJmdns = null;
        Logger.i(TAG + " tearDown");
    }
}
