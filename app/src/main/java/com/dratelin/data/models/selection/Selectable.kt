package com.dratelin.data.models.selection

import android.os.Parcel
import android.os.Parcelable

/** One choice of a list picker; it travels to the picker in an array. */
class Selectable(val id: String?, val name: String?) : Parcelable {
    /**
     * The write order must match the read order in createFromParcel: id first, then name.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
    }

    override fun describeContents() = 0

    /**
     * It is named CREATOR because Parcelable looks for a static field with that name.
     */
    companion object CREATOR : Parcelable.Creator<Selectable> {
        override fun createFromParcel(parcel: Parcel) = Selectable(parcel.readString(), parcel.readString())

        override fun newArray(size: Int) = arrayOfNulls<Selectable>(size)
    }
}
