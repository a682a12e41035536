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

    /** MAC address of the printer */
    private byte[] macAddress;

    /** Paper size */
    private String paperSize;

    /** Paper type */
    private String paperType;

    /** Borderless printing, "ON" or "OFF" */
    private String borderlessPrint;

    /**
     * Constructor used by the unmarshaler; reads the fields in the order written by {@link #writeToParcel(Parcel, int)}.
     */
    public PrintParams(Parcel chunk) {
        // The read order must match writeToParcel exactly: byte array, string array, then paper
        // size, paper type and borderless printing. Changing the order on one side only shifts
        // every field.
        macAddress = chunk.createByteArray();
        values = chunk.createStringArray();
        this.paperSize = chunk.readString();
        this.paperType = chunk.readString();
        this.borderlessPrint = chunk.readString();
    }

    /**
     * Constructs a new parameter list. This method should generally not be used by apps.
     * @param macAddress MAC address of the printer
     * @param parameters list of parameters
     * @param paperSize paper size
     * @param paperType paper type
     * @param borderlessPrint borderless printing, "ON" or "OFF"
     */
    public PrintParams(byte[] macAddress, String[] parameters, String paperSize, String paperType, String borderlessPrint) {
        // The arrays are kept by reference, not copied, so later changes made by the caller show
        // through here.
        this.macAddress = macAddress;
        this.values = parameters;
        this.paperSize = paperSize;
        this.paperType = paperType;
        this.borderlessPrint = borderlessPrint;
    }

    /** Retrieves an indexed value from the list of parameter values */
    public String getValue(int i) {
        // An index outside 0 to getValueCount() - 1 throws ArrayIndexOutOfBoundsException. A null
        // values array throws NullPointerException here and in getValueCount.
        return values[i];
    }

    /** Exposes the MAC address of the printer */
    public byte[] getMacAddress() {
        return macAddress;
    }

    /** Retrieves the total number of parameter values in the list */
    public int getValueCount() {
        return values.length;
    }

    /** Retrieves the paper size */
    public String getPaperSize() {
        return paperSize;
    }

    /** Retrieves the paper type */
    public String getPaperType() {
        return paperType;
    }

    @Override
    public int describeContents() {
        // No special items
        return 0;
    }

    /** Retrieves the borderless printing setting */
    public String getBorderlessPrint() {
        return borderlessPrint;
    }

    /** Determines if this class contains all parameters needed to print */
    public boolean isComplete() {
        // Only null counts as missing; an empty array or an empty string is treated as present.
        boolean rc = true;
        if (macAddress == null)
            rc = false;
        else if (values == null)
            rc = false;
        else if (paperSize == null)
            rc = false;
        else if (paperType == null)
            rc = false;
        else if (borderlessPrint == null)
            rc = false;
        return rc;
    }

    /** Invoked by the installed parceler class when this object is being marshaled */
    @Override
    public void writeToParcel(Parcel chunk, int flags) {
        // Null arrays and strings survive the round trip as null, so an unparceled copy of an
        // incomplete object stays incomplete.
        chunk.writeByteArray(macAddress);
        chunk.writeStringArray(values);
        chunk.writeString(paperSize);
        chunk.writeString(paperType);
        chunk.writeString(borderlessPrint);
    }

    /** Public creator required by the parceler */
    public static final Parcelable.Creator CREATOR = new PrintParamsCreator();
}
