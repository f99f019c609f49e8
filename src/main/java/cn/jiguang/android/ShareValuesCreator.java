/*
 * Parcelable factory that rebuilds a ShareValues through its Parcel constructor and creates typed
 * arrays for the framework.
 */
package cn.jiguang.android;

import android.os.Parcel;
import android.os.Parcelable;

final class ShareValuesCreator
  implements Parcelable.Creator<ShareValues>
{
  public final ShareValues[] newArray(int size)
  {
    return new ShareValues[size];
  }

  public final ShareValues createFromParcel(Parcel source) {
    return new ShareValues(source);
  }
}
