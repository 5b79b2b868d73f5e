/*
 * Stand-in for the speaker ROM's message center, the system service "msgcenter". On the device it
 * carries messages between the speaker's programs; here it is in-process: every registered
 * receiver whose mask shares a bit with a message's "what" gets the message, in the sender's
 * thread, in the order the receivers registered.
 */
package android.os;

import java.util.LinkedHashMap;
import java.util.Map;

public class MessageDispatchManager {

    /** What the ROM calls back with each message a receiver's mask takes. */
    public interface MessageReceiver {
        void notifyMsg(int what, int arg1, int arg2, Object obj);
    }

    private final Map<MessageReceiver, Integer> mReceivers = new LinkedHashMap<>();

    public synchronized void registerMessageReceiver(MessageReceiver receiver, int mask) {
        mReceivers.put(receiver, mask);
    }

    public synchronized void unregisterMessageReceiver(MessageReceiver receiver) {
        mReceivers.remove(receiver);
    }

    public void sendMessage(int what, int arg1, int arg2, Object obj) {
        Map<MessageReceiver, Integer> receivers;
        synchronized (this) {
            receivers = new LinkedHashMap<>(mReceivers);
        }
        for (Map.Entry<MessageReceiver, Integer> entry : receivers.entrySet()) {
            if ((entry.getValue() & what) != 0) {
                entry.getKey().notifyMsg(what, arg1, arg2, obj);
            }
        }
    }
}
