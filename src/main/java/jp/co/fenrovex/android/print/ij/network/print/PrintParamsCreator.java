package jp.co.fenrovex.android.print.ij.network.print;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class is used to acquire the data storing it in the object (printing side).
 */
class PrintParamsCreator implements Parcelable.Creator {

    /**
     * Rebuilds a PrintParams from the values that were written to the parcel.
     */
    @Override
    public PrintParams createFromParcel(Parcel in) {
        return new PrintParams(in);
    }

    @Override
    public Object[] newArray(int size) {
        // Returns a typed PrintParams array of the requested size, as Parcelable expects.
        return new PrintParams[size];
    }

}
