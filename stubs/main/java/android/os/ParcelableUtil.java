/*
 * Stand-in for the speaker ROM's ParcelableUtil: the payload of a message-center message, one
 * String, boolean or int that crosses processes in a Parcel.
 */
package android.os;

public class ParcelableUtil implements Parcelable {

    private final Object mValue;

    private ParcelableUtil(Object value) {
        mValue = value;
    }

    public static ParcelableUtil obtain(String value) {
        return new ParcelableUtil(value);
    }

    public static ParcelableUtil obtain(boolean value) {
        return new ParcelableUtil(value);
    }

    public static ParcelableUtil obtain(int value) {
        return new ParcelableUtil(value);
    }

    public Object getValue() {
        return mValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(mValue);
    }

    public static final Creator<ParcelableUtil> CREATOR = new Creator<ParcelableUtil>() {
        @Override
        public ParcelableUtil createFromParcel(Parcel source) {
            return new ParcelableUtil(source.readValue(ParcelableUtil.class.getClassLoader()));
        }

        @Override
        public ParcelableUtil[] newArray(int size) {
            return new ParcelableUtil[size];
        }
    };

    @Override
    public String toString() {
        return String.valueOf(mValue);
    }
}
