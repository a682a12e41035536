package jp.co.fenrovex.android.print.ij.network.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to acquire the data storing it in the object (printing side).
 */
class PrintStatusCreator implements Parcelable.Creator {

    /**
     * Rebuilds a PrintStatus from the values that were written to the parcel.
     */
    @Override
    public PrintStatus createFromParcel(Parcel in) {
        return new PrintStatus(in);
    }

    @Override
    public Object[] newArray(int size) {
        // Returns a typed PrintStatus array of the requested size, as Parcelable expects.
        return new PrintStatus[size];
    }

}
