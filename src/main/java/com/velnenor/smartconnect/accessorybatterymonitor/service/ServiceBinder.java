/*
 * Binder that hands the running ABMService instance to clients that bind in the same process.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    public final ABMService service;

    public ServiceBinder(ABMService service) {
        super();
        this.service = service;
    }
}
