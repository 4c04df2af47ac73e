/*
 * Each instance binds to OpenVpnService when constructed, creating the service if needed, and once
 * bound adds itself to the service's connectors, so setState reaches its onUpdate and onError on
 * the main thread. stop undoes both steps. Until the binding completes, service is null.
 */
package renz.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

// binds OpenVpnService and hands on each of its state changes
public abstract class VpnConnector {
    public OpenVpnService service;
    private final Context context;
    private final boolean updateNow;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VpnConnector.this);
            // updateNow gives a new connector the current state at once instead of waiting for the
            // next change.
            if (updateNow) onUpdate(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VpnConnector(Context context, boolean updateNow) {
        this.context = context;
        this.updateNow = updateNow;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    public abstract void onError(String error);

    public void stop() {
        if (service != null) service.connectors.remove(this);
        context.unbindService(connection);
    }
}
