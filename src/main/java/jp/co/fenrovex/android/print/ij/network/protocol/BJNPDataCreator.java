/*
 * Rebuilds BJNPData objects from a Parcel for Android's Parcelable mechanism, with typed
 * createData and createArray behind the raw Creator methods the framework calls.
 */
package jp.co.fenrovex.android.print.ij.network.protocol;

import android.os.Parcel;
import android.os.Parcelable;

class BJNPDataCreator implements Parcelable.Creator
{
    @Override
    public Object createFromParcel(Parcel source)
    {
        return createData(source);
    }

    public BJNPData createData(Parcel source)
    {
        return new BJNPData(source);
    }

    @Override
    public Object[] newArray(int size)
    {
        return createArray(size);
    }

    public BJNPData[] createArray(int size)
    {
        return new BJNPData[size];
    }

}
