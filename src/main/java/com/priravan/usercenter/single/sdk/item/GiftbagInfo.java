/*
 * An immutable gift-package name and content that can travel inside an Intent or Bundle as a
 * Parcelable.
 */
package com.priravan.usercenter.single.sdk.item;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 礼包信息，作为Intent的GIFTINFO传递
 */
public class GiftbagInfo implements Parcelable {
    private final String mName;
    private final String mContent;

    public GiftbagInfo(String name, String content) {
        mName = name;
        mContent = content;
    }

    public String getName() {
        return mName;
    }

    public String getContent() {
        return mContent;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, name then content, must match the read order in createFromParcel.
        dest.writeString(mName);
        dest.writeString(mContent);
    }

    public static final Creator<GiftbagInfo> CREATOR = new Creator<GiftbagInfo>() {
        @Override
        public GiftbagInfo createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first readString becomes the name and
            // the second becomes the content.
            return new GiftbagInfo(source.readString(), source.readString());
        }

        @Override
        public GiftbagInfo[] newArray(int size) {
            return new GiftbagInfo[size];
        }
    };
}
