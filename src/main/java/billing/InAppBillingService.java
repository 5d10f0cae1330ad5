/*
 * Client side of a binder interface with four calls, carried across processes in Parcels.
 * Stub.asInterface turns an IBinder into an InAppBillingService, returning a same-process
 * implementation directly or a Proxy otherwise. Each Proxy method writes the interface token and
 * its arguments, calls transact with its code, then reads any remote exception and the result.
 * Both Parcels are recycled on every exit path. Exceptions of any kind leave the Proxy methods
 * unwrapped.
 */
package billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InAppBillingService
  extends IInterface
{
  public abstract int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    throws RemoteException;
  
  public abstract Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    throws RemoteException;
  
  public abstract Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    throws RemoteException;
  
  public abstract Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements InAppBillingService
  {
    /**
     * Returns null for a null binder, so callers must check the result before using it.
     */
    public static InAppBillingService asInterface(IBinder binder)
    {
      if (binder == null) {
        return null;
      }
      // This descriptor must match the token each Proxy writes. A local object that is not an
      // InAppBillingService falls through to a Proxy.
      IInterface local = binder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
      if (local != null && local instanceof InAppBillingService) {
        return (InAppBillingService) local;
      }
      return new Proxy(binder);
    }
    
    public static InAppBillingService getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Holds only the remote binder, and each call obtains its own Parcels, so no Parcel state is
     * shared between calls.
     */
    private static class Proxy
      implements InAppBillingService
    {
      /**
       * Read by getDefaultImpl as the fallback target when transact reports a code as unhandled;
       * while it is null, no fallback happens.
       */
      public static InAppBillingService sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder remote)
      {
        this.mRemote = remote;
      }
      
      @Override
      public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
      {
        try
        {
          // Both Parcels are obtained before the inner try, so the finally block can recycle them
          // on every exit, including the fallback return.
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            data.writeInt(apiVersion);
            data.writeString(packageName);
            data.writeString(type);
            // A nullable Bundle is sent as a flag int: 1 followed by the Bundle, or 0 alone for
            // null. The receiving side has to read these in the same order.
            if (skusBundle != null)
            {
              data.writeInt(1);
              skusBundle.writeToParcel(data, 0);
            }
            else
            {
              data.writeInt(0);
            }
            // Codes 2 to 5 select getSkuDetails, getBuyIntent, getPurchases and consumePurchase.
            // transact returns false when the code is not handled. The call then goes to the
            // default implementation if one is set; otherwise the reply is read as usual.
            if (!mRemote.transact(2, data, reply, 0) && Stub.getDefaultImpl() != null)
            {
              return Stub.getDefaultImpl().getSkuDetails(apiVersion, packageName, type, skusBundle);
            }
            // Rethrows an exception that the remote side recorded in the reply, before any result
            // is read.
            reply.readException();
            // Mirrors the request encoding: a zero flag means the remote returned no Bundle, so
            // null is returned.
            if (reply.readInt() != 0)
            {
              return Bundle.CREATOR.createFromParcel(reply);
            }
            return null;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          // Passes RemoteException and any other throwable on unchanged, which lets these
          // overrides omit the throws clause the interface declares.
          throw rethrow(thrown);
        }
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      @Override
      public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            data.writeInt(apiVersion);
            data.writeString(packageName);
            data.writeString(sku);
            data.writeString(type);
            data.writeString(developerPayload);
            // Strings are written in parameter order, and the remote side reads them by position,
            // so reordering these writes breaks the call.
            if (!mRemote.transact(3, data, reply, 0) && Stub.getDefaultImpl() != null)
            {
              return Stub.getDefaultImpl().getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
            }
            reply.readException();
            if (reply.readInt() != 0)
            {
              return Bundle.CREATOR.createFromParcel(reply);
            }
            return null;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      @Override
      public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            data.writeInt(apiVersion);
            data.writeString(packageName);
            data.writeString(type);
            data.writeString(continuationToken);
            if (!mRemote.transact(4, data, reply, 0) && Stub.getDefaultImpl() != null)
            {
              return Stub.getDefaultImpl().getPurchases(apiVersion, packageName, type, continuationToken);
            }
            reply.readException();
            if (reply.readInt() != 0)
            {
              return Bundle.CREATOR.createFromParcel(reply);
            }
            return null;
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      @Override
      public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
      {
        try
        {
          Parcel data = Parcel.obtain();
          Parcel reply = Parcel.obtain();
          try
          {
            data.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            data.writeInt(apiVersion);
            data.writeString(packageName);
            data.writeString(purchaseToken);
            if (!mRemote.transact(5, data, reply, 0) && Stub.getDefaultImpl() != null)
            {
              return Stub.getDefaultImpl().consumePurchase(apiVersion, packageName, purchaseToken);
            }
            reply.readException();
            // Unlike the Bundle calls, the result here is a bare int with no null flag, read right
            // after the exception header.
            return reply.readInt();
          }
          finally
          {
            reply.recycle();
            data.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      // Rethrows any throwable, checked ones included, without declaring it.
      private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
      {
        // The cast to the type parameter is unchecked and erased, so the throwable passes through
        // unwrapped. The method never returns normally; its RuntimeException return type only lets
        // callers write throw rethrow(...).
        throw (T) thrown;
      }
    }
  }
}
