/*
 * Links the content provider to the bound ABMService. On connect it stores the service in the
 * provider and registers the provider with the device manager; on disconnect it undoes both.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.provider;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.velnenor.smartconnect.accessorybatterymonitor.service.ServiceBinder;

final class ProviderServiceConnection implements ServiceConnection {

    final ABMContentProvider provider;

    ProviderServiceConnection(ABMContentProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        ServiceBinder binder = (ServiceBinder) service;
        provider.service = binder.service;
        provider.service.deviceManager.setProvider(provider);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        provider.service.deviceManager.setProvider(null);
        provider.service = null;
    }
}
