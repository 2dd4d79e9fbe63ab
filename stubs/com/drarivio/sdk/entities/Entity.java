// Stand-in for the maker's SDK: entities that travel in Intents are Parcelable as their JSON.
package com.drarivio.sdk.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.drarivio.sdk.services.Drarivio;

import java.lang.reflect.Array;

public abstract class Entity implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(Drarivio.getGson().toJson(this));
    }

    static <T> Creator<T> creator(final Class<T> type) {
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel in) {
                return Drarivio.getGson().fromJson(in.readString(), type);
            }

            @Override
            @SuppressWarnings("unchecked")
            public T[] newArray(int size) {
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
