// Stands in for Google Play's in-app billing service: the bound service that hands out
// PlayBillingStandIn.
package billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PlayBillingStandInService extends Service {
    private PlayBillingStandIn binder;

    @Override
    public IBinder onBind(Intent intent) {
        // One binder per service, so what it sold stays owned across binds.
        if (binder == null) {
            binder = new PlayBillingStandIn(this);
        }
        return binder;
    }
}
