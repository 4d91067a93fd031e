/*
 * Holds an on/off flag and a name string and carries them across Android component boundaries
 * through Parcel. writeToParcel writes the name first and then the flag as one byte, and the
 * Parcel constructor reads them back in that same order, so the two methods must always change
 * together.
 */
package com.zenlavan.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemFilter implements Parcelable {
    boolean enabledFilter;
    String nameFilter;

    public ItemFilter(boolean enabledFilter, String nameFilter) {
        this.enabledFilter = enabledFilter;
        this.nameFilter = nameFilter;
    }

    public boolean isEnabledFilter() {
        return enabledFilter;
    }

    public void setEnabledFilter(boolean enabledFilter) {
        this.enabledFilter = enabledFilter;
    }

    public String getNameFilter() {
        return nameFilter;
    }
    /*===============================
    Parcelable
    =================================*/
    protected ItemFilter(Parcel in) {
        // Reads in the same order writeToParcel writes: the string first, then the byte.
        nameFilter = in.readString();
        // Any nonzero byte restores true; writeToParcel only ever writes 1 or 0.
        enabledFilter = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nameFilter);
        dest.writeByte((byte) (enabledFilter ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ItemFilter> CREATOR = new Creator<ItemFilter>() {
        @Override
        public ItemFilter createFromParcel(Parcel in) {
            return new ItemFilter(in);
        }

        @Override
        public ItemFilter[] newArray(int size) {
            return new ItemFilter[size];
        }
    };
}
