package com.quarinor.speaker.player.swig;

/**
 * Director class: native code holds the C++ object at swigCPtr, whose airplay_notify_cb calls
 * back into Java through ShairportJNI.SwigDirector_Callback_airplay_notify_cb, so a Java subclass
 * receives the receiver's events. swigCMemOwn says whether this object frees the native one.
 */
public class Callback {
    protected transient boolean swigCMemOwn;
    private transient long swigCPtr;

    protected Callback(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    /**
     * Allocates the native object, owns it, and connects it to this Java object by a weak global
     * reference, so native calls reach the subclass's airplay_notify_cb.
     */
    public Callback() {
        this(ShairportJNI.new_Callback(), true);
        ShairportJNI.Callback_director_connect(this, this.swigCPtr, this.swigCMemOwn, true);
    }

    protected static long getCPtr(Callback obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                ShairportJNI.delete_Callback(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    /**
     * The base class runs the native implementation; a subclass that overrides it is called
     * instead, and super reaches the native one without dispatching back to Java.
     */
    public int airplay_notify_cb(int msg, int ext1, int ext2) {
        return getClass() == Callback.class
                ? ShairportJNI.Callback_airplay_notify_cb(this.swigCPtr, this, msg, ext1, ext2)
                : ShairportJNI.Callback_airplay_notify_cbSwigExplicitCallback(this.swigCPtr, this, msg, ext1, ext2);
    }
}
