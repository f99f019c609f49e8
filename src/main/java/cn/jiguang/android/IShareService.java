/*
 * Declares the binder contract for a cross-process value service: fetch and push ShareValues for a
 * package, check availability, and obtain another binder by action and parameter.
 */
package cn.jiguang.android;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public abstract interface IShareService extends IInterface
{
  public abstract ShareValues fetchValues(String packageName, ShareValues possibilities, int retryDelayed) throws RemoteException;

  public abstract boolean pushValues(String packageName, ShareValues values, boolean retry, int requestId) throws RemoteException;

  public abstract boolean isAvailable() throws RemoteException;

  public abstract IBinder queryService(String action, String param) throws RemoteException;
}
