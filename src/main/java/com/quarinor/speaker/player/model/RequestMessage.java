/*
 * Parcelable message carrying a request type, a method, a sequence number and an arbitrary content
 * object across a binder. writeToParcel writes the three ints and then the content through
 * Parcel.writeValue. The Parcel constructor reads them back in the same order. CREATOR is the
 * entry point that Parcel uses to rebuild instances.
 */
package com.quarinor.speaker.player.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RequestMessage implements Parcelable {
    private int mRequestType;
    private int mRequestMethod;
    private int mRequestCseq;
    /**
     * Must be a type Parcel.writeValue can write; otherwise writeToParcel throws a
     * RuntimeException.
     */
    private Object mRequestContent;

    public RequestMessage(int rType, int rMethod, int rCseq, Object rContent) {
        mRequestType = rType;
        mRequestMethod = rMethod;
        mRequestCseq = rCseq;
        mRequestContent = rContent;
    }

    public int getRequestType() {
        return mRequestType;
    }

    public int getRequestMethod() {
        return mRequestMethod;
    }

    public int getRequestCseq() {
        return mRequestCseq;
    }

    public Object getRequestContent() {
        return mRequestContent;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in the Parcel constructor. Reordering either side
     * makes the fields read each other's values.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mRequestType);
        dest.writeInt(mRequestMethod);
        dest.writeInt(mRequestCseq);
        dest.writeValue(mRequestContent);
    }

    protected RequestMessage(Parcel in) {
        mRequestType = in.readInt();
        mRequestMethod = in.readInt();
        mRequestCseq = in.readInt();
        // Reads the content written by writeValue; passing null means no class loader is supplied
        // for the lookup.
        mRequestContent = in.readValue(null);
    }

    public static final Creator<RequestMessage> CREATOR = new Creator<RequestMessage>() {
        @Override
        public RequestMessage createFromParcel(Parcel in) {
            return new RequestMessage(in);
        }

        @Override
        public RequestMessage[] newArray(int size) {
            return new RequestMessage[size];
        }
    };

    @Override
    public String toString() {
        return "RequestMessage{" +
                "mRequestType=" + mRequestType +
                ", mRequestMethod=" + mRequestMethod +
                ", mRequestCseq=" + mRequestCseq +
                ", mRequestContent=" + mRequestContent +
                '}';
    }
}
