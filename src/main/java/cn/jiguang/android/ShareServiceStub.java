/*
 * Service side of IShareService: a Binder that registers itself under its descriptor and turns
 * incoming transactions 1 to 4 back into calls on the abstract methods a subclass implements.
 * onTransact reads arguments in the order ShareServiceProxy writes them and writes results in the
 * order the proxy reads them.
 */
package cn.jiguang.android;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class ShareServiceStub extends Binder
  implements IShareService
{
  private static final String descriptor = decode("");

  public ShareServiceStub()
  {
    // Registering here lets queryLocalInterface return this object, which asInterface relies on to
    // skip the proxy within the same process.
    attachInterface(this, descriptor);
  }

  public static IShareService asInterface(IBinder obj){
    if (obj == null) {
      return null;
    }
    // Non-null only when the binder lives in this process and was attached with the same
    // descriptor; otherwise calls must go through a proxy.
    IInterface iin = obj.queryLocalInterface(descriptor);
    if ((iin != null) && ((iin instanceof IShareService))) {
      return (IShareService)iin;
    }
    return new ShareServiceProxy(obj);
  }

  public IBinder asBinder() {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    switch (code){
      case INTERFACE_TRANSACTION:
        reply.writeString(descriptor);
        return true;
      case 1: {
        // Throws SecurityException when the caller's token differs from this descriptor, before
        // any argument is read.
        data.enforceInterface(descriptor);
        String _arg0 = data.readString();
        ShareValues _arg1 = null;
        if (0 != data.readInt()) {
          _arg1 = ShareValues.CREATOR.createFromParcel(data);
        }
        int _arg2 = data.readInt();
        ShareValues _result = fetchValues(_arg0, _arg1, _arg2);
        // Written before the result so that the proxy's readException finds the no-exception
        // header first.
        reply.writeNoException();
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        }else {
          reply.writeInt(0);
        }
        return true;
      }
      case 2: {
        data.enforceInterface(descriptor);
        String _arg0 = data.readString();
        ShareValues _arg1 = null;
        if (0 != data.readInt()) {
          _arg1 = ShareValues.CREATOR.createFromParcel(data);
        }
        boolean _arg2 = 0 != data.readInt();
        int _arg3 = data.readInt();
        boolean _result = pushValues(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 3: {
        data.enforceInterface(descriptor);
        boolean _result = isAvailable();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 4: {
        data.enforceInterface(descriptor);
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        IBinder _result = queryService(_arg0, _arg1);
        reply.writeNoException();
        reply.writeStrongBinder(_result);
        return true;
      }
    }
    // Codes not handled here, including framework requests such as dump, fall to Binder's default
    // handling.
    return super.onTransact(code, data, reply, flags);
  }

  /** Reverses the XOR obfuscation of the interface descriptor. */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      // The same XOR scheme as the proxy's decode, but with its own five-character key.
      chars[i] = (char) (chars[i] ^ "\027l\027qe".charAt(i % "\027l\027qe".length()));
    }
    return new String(chars).intern();
  }
}
