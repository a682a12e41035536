package jp.co.fenrovex.android.print.ij.network.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains the data needed for a printing job.
 */
public class PrintParams implements Parcelable
{
    /** List of parameter values */
    private String[] values;

    /** Input data in one contiguous array */
    private byte[] data ;

    /** Display name for the device */
    private String deviceName;

    /** Display name for the user */
    private String userName;

    /** Name of the document */
    private String documentName;

    /**
     * Constructor used by the unmarshaler; reads the fields in the order written by {@link #writeToParcel(Parcel, int)}.
     */
    public PrintParams(Parcel chunk) {
        // The read order must match writeToParcel exactly: byte array, string array, then device,
        // user and document names. Changing the order on one side only shifts every field.
        data = chunk.createByteArray();
        values = chunk.createStringArray();
        this.deviceName = chunk.readString();
        this.userName = chunk.readString();
        this.documentName = chunk.readString();
    }

    /**
     * Constructs a new parameter list. This method should generally not be used by apps.
     * @param dataInput input data to print
     * @param parameters list of parameters
     * @param deviceName device name for display
     * @param userName user name for display
     * @param documentName document name
     */
    public PrintParams(byte[] dataInput, String[] parameters, String deviceName, String userName, String documentName) {
        // The arrays are kept by reference, not copied, so later changes made by the caller show
        // through here.
        this.data = dataInput;
        this.values = parameters;
        this.deviceName = deviceName;
        this.userName = userName;
        this.documentName = documentName;
    }

    /** Retrieves an indexed value from the list of parameter values */
    public String getValue(int i) {
        // An index outside 0 to getValueCount() - 1 throws ArrayIndexOutOfBoundsException. A null
        // values array throws NullPointerException here and in getValueCount.
        return values[i];
    }

    /** Exposes the underlying input data */
    public byte[] getData() {
        return data;
    }

    /** Retrieves the total number of parameter values in the list */
    public int getValueCount() {
        return values.length;
    }

    /** Retrieves the device's name for display */
    public String getDeviceName() {
        return deviceName;
    }

    /** Retrieves the user's name for display */
    public String getUserName() {
        return userName;
    }

    @Override
    public int describeContents() {
        // No special items
        return 0;
    }

    /** Retrieves the document's name for display */
    public String getDocumentName() {
        return documentName;
    }

    /** Determines if this class contains all parameters needed to print */
    public boolean isComplete() {
        // Only null counts as missing; an empty array or an empty string is treated as present.
        boolean rc = true;
        if (data == null)
            rc = false;
        else if (values == null)
            rc = false;
        else if (deviceName == null)
            rc = false;
        else if (userName == null)
            rc = false;
        else if (documentName == null)
            rc = false;
        return rc;
    }

    /** Invoked by the installed parceler class when this object is being marshaled */
    @Override
    public void writeToParcel(Parcel chunk, int flags) {
        // Null arrays and strings survive the round trip as null, so an unparceled copy of an
        // incomplete object stays incomplete.
        chunk.writeByteArray(data);
        chunk.writeStringArray(values);
        chunk.writeString(deviceName);
        chunk.writeString(userName);
        chunk.writeString(documentName);
    }

    /** Public creator required by the parceler */
    public static final Parcelable.Creator CREATOR = new PrintParamsCreator();
}
