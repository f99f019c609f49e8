package cn.jiguang.android;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareValuesCreator
  implements Parcelable.Creator<ShareValues>
{
  public final ShareValues[] newArray(int _size)
  {
    return new ShareValues[_size];
  }

  public final ShareValues createFromParcel(Parcel _source) {
    return new ShareValues(_source);
  }
}
