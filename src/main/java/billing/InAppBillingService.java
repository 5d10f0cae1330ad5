package billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the in-app billing service. Each method maps to a fixed transaction code in
 * Proxy, and the service must use the same codes.
 */
public interface InAppBillingService
  extends IInterface
{
  public abstract int consumePurchase(int paramInt, String paramString1, String paramString2)
    throws RemoteException;
  
  public abstract Bundle getBuyIntent(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4)
    throws RemoteException;
  
  public abstract Bundle getPurchases(int paramInt, String paramString1, String paramString2, String paramString3)
    throws RemoteException;
  
  public abstract Bundle getSkuDetails(int paramInt, String paramString1, String paramString2, Bundle paramBundle)
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements InAppBillingService
  {
    /**
     * A null binder gives null. A binder in the same process that already implements this
     * interface is returned directly. Any other binder is wrapped in a Proxy that marshals each
     * call.
     */
    public static InAppBillingService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null) {
        return null;
      }
      // This descriptor must match the token written by writeInterfaceToken and the one the
      // service checks, or the lookup and the calls fail.
      IInterface localIInterface1 = paramIBinder.queryLocalInterface("com.android.vending.billing.IInAppBillingService");
      if ((localIInterface1 != null) && ((localIInterface1 instanceof InAppBillingService))) {
        return (InAppBillingService)localIInterface1;
      }
      return new Proxy(paramIBinder);
    }
    
    /**
     * Returns null unless Proxy.sDefaultImpl has been assigned. Proxy uses it only when transact
     * reports the code as unhandled.
     */
    public static InAppBillingService getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }
    
    /**
     * Arguments are written in a fixed order that the service reads back in the same order.
     * Reordering or skipping a write corrupts every later field.
     */
    private static class Proxy
      implements InAppBillingService
    {
      public static InAppBillingService sDefaultImpl;
      private IBinder mRemote;
      
      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }
      
      @Override
      public Bundle getSkuDetails(int paramInt, String paramString1, String paramString2, Bundle paramBundle)
      {
        try
        {
          Parcel localParcel1;
          Parcel localParcel2;
          localParcel1 = Parcel.obtain();
          localParcel2 = Parcel.obtain();
          try
          {
            localParcel1.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            localParcel1.writeInt(paramInt);
            localParcel1.writeString(paramString1);
            localParcel1.writeString(paramString2);
            // A nullable Bundle is sent as a flag followed by its contents: 1 then the Bundle, or
            // 0 alone for null.
            if (paramBundle != null)
            {
              localParcel1.writeInt(1);
              paramBundle.writeToParcel(localParcel1, 0);
            }
            else
            {
              localParcel1.writeInt(0);
            }
            // Codes 2 to 5 select getSkuDetails, getBuyIntent, getPurchases and consumePurchase.
            boolean bool = this.mRemote.transact(2, localParcel1, localParcel2, 0);
            // transact returns false when the code is not handled. The call then goes to the
            // default implementation if one is set; otherwise the reply is read as usual.
            if ((!bool) && (Stub.getDefaultImpl() != null))
            {
              Bundle localBundle2 = Stub.getDefaultImpl().getSkuDetails(paramInt, paramString1, paramString2, paramBundle);
              return localBundle2;
            }
            // Rethrows any exception the service wrote, before any result is read.
            localParcel2.readException();
            // The reply uses the same flag scheme: nonzero means a Bundle follows, zero means the
            // result is null.
            if (localParcel2.readInt() != 0)
            {
              Bundle localBundle1 = Bundle.CREATOR.createFromParcel(localParcel2);
              return localBundle1;
            }
            Bundle localBundle3 = null;
            return localBundle3;
          }
          finally
          {
            // Recycling in finally returns both parcels to the pool on every path, including the
            // fallback return and thrown exceptions.
            localParcel2.recycle();
            localParcel1.recycle();
          }
        }
        catch (Throwable thrown)
        {
          // rethrow never returns normally. The throw only lets the compiler treat this path as
          // ending.
          throw rethrow(thrown);
        }
      }
      
      @Override
      public IBinder asBinder()
      {
        return this.mRemote;
      }
      
      @Override
      public Bundle getBuyIntent(int paramInt, String paramString1, String paramString2, String paramString3, String paramString4)
      {
        try
        {
          Parcel localParcel1;
          Parcel localParcel2;
          localParcel1 = Parcel.obtain();
          localParcel2 = Parcel.obtain();
          try
          {
            localParcel1.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            localParcel1.writeInt(paramInt);
            localParcel1.writeString(paramString1);
            localParcel1.writeString(paramString2);
            localParcel1.writeString(paramString3);
            localParcel1.writeString(paramString4);
            boolean bool = this.mRemote.transact(3, localParcel1, localParcel2, 0);
            if ((!bool) && (Stub.getDefaultImpl() != null))
            {
              Bundle localBundle2 = Stub.getDefaultImpl().getBuyIntent(paramInt, paramString1, paramString2, paramString3, paramString4);
              return localBundle2;
            }
            localParcel2.readException();
            if (localParcel2.readInt() != 0)
            {
              Bundle localBundle1 = Bundle.CREATOR.createFromParcel(localParcel2);
              return localBundle1;
            }
            Bundle localBundle3 = null;
            return localBundle3;
          }
          finally
          {
            localParcel2.recycle();
            localParcel1.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      @Override
      public Bundle getPurchases(int paramInt, String paramString1, String paramString2, String paramString3)
      {
        try
        {
          Parcel localParcel1;
          Parcel localParcel2;
          localParcel1 = Parcel.obtain();
          localParcel2 = Parcel.obtain();
          try
          {
            localParcel1.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            localParcel1.writeInt(paramInt);
            localParcel1.writeString(paramString1);
            localParcel1.writeString(paramString2);
            localParcel1.writeString(paramString3);
            boolean bool = this.mRemote.transact(4, localParcel1, localParcel2, 0);
            if ((!bool) && (Stub.getDefaultImpl() != null))
            {
              Bundle localBundle2 = Stub.getDefaultImpl().getPurchases(paramInt, paramString1, paramString2, paramString3);
              return localBundle2;
            }
            localParcel2.readException();
            if (localParcel2.readInt() != 0)
            {
              Bundle localBundle1 = Bundle.CREATOR.createFromParcel(localParcel2);
              return localBundle1;
            }
            Bundle localBundle3 = null;
            return localBundle3;
          }
          finally
          {
            localParcel2.recycle();
            localParcel1.recycle();
          }
        }
        catch (Throwable thrown)
        {
          throw rethrow(thrown);
        }
      }
      
      @Override
      public int consumePurchase(int paramInt, String paramString1, String paramString2)
      {
        try
        {
          Parcel localParcel1;
          Parcel localParcel2;
          localParcel1 = Parcel.obtain();
          localParcel2 = Parcel.obtain();
          try
          {
            localParcel1.writeInterfaceToken("com.android.vending.billing.IInAppBillingService");
            localParcel1.writeInt(paramInt);
            localParcel1.writeString(paramString1);
            localParcel1.writeString(paramString2);
            boolean bool = this.mRemote.transact(5, localParcel1, localParcel2, 0);
            if ((!bool) && (Stub.getDefaultImpl() != null))
            {
              int j = Stub.getDefaultImpl().consumePurchase(paramInt, paramString1, paramString2);
              return j;
            }
            localParcel2.readException();
            // The int result is read straight from the reply with no presence flag, unlike the
            // Bundle methods.
            int i = localParcel2.readInt();
            return i;
          }
          finally
          {
            localParcel2.recycle();
            localParcel1.recycle();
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
        // The unchecked cast to T lets a checked exception pass without a throws clause at the
        // call site.
        throw (T) thrown;
      }
    }
  }
}
