/*
 * Client side of IShareService. Each method packs its arguments into a Parcel that starts with the
 * interface token, sends a synchronous transaction numbered 1 to 4, rethrows any exception the
 * service wrote back, and unpacks the reply. The codes and the field order must match
 * ShareServiceStub.onTransact exactly, because the two sides share no other schema.
 */
package cn.jiguang.android;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class ShareServiceProxy
  implements IShareService
{
  private IBinder remote;
  /**
   * The token written first in every request; the stub checks it with enforceInterface, so it has
   * to equal the descriptor the stub was attached with.
   */
  private static final String descriptor = decode("");

  ShareServiceProxy(IBinder remote){
        this.remote = remote;
    }

    public final IBinder asBinder()
    {
        return this.remote;
    }

    @Override
    public final ShareValues fetchValues(String packageName, ShareValues possibilities, int retryDelayed)
            throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        ShareValues values = null;
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(packageName);
            // A leading 1 or 0 marks whether a ShareValues follows, so null can be sent; the stub
            // reads this flag before it calls the creator.
            if (possibilities != null) {
                data.writeInt(1);
                possibilities.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeInt(retryDelayed);
            // Flag 0 makes the call synchronous, so reply is filled when transact returns; code 1
            // selects the fetch branch of the stub.
            this.remote.transact(1, data, reply, 0);
            // Must run before the result is read: it rethrows an exception the remote side
            // recorded, and otherwise consumes the no-exception header.
            reply.readException();
            if (0 != reply.readInt()) {
                values = ShareValues.CREATOR.createFromParcel(reply);
            }
        } finally {
            // Both parcels go back to the pool even when transact or readException throws.
            reply.recycle();
            data.recycle();
        }
        return values;
    }

    @Override
    public final boolean pushValues(String packageName, ShareValues values, boolean retry, int requestId)
            throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(packageName);
            if (values != null) {
                data.writeInt(1);
                values.writeToParcel(data, 0);
            } else {
                data.writeInt(0);
            }
            data.writeInt(retry ? 1 : 0);
            data.writeInt(requestId);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return 0 != reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final boolean isAvailable() throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            this.remote.transact(3, data, reply, 0);
            reply.readException();
            return 0 != reply.readInt();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    @Override
    public final IBinder queryService(String action, String param)
            throws RemoteException
    {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(action);
            data.writeString(param);
            this.remote.transact(4, data, reply, 0);
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    /** Reverses the XOR obfuscation of the interface descriptor. */
    private static String decode(String encoded) {
        // Each character is XORed with the key character at index i modulo the five-character key,
        // so index 7 uses key index 2; interning then returns the canonical String instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] ^ "`f\027M-".charAt(i % "`f\027M-".length()));
        }
        return new String(chars).intern();
    }
}
