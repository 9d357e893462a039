/*
 * Exposes the battery monitor's state through a content provider. A query on the info path builds
 * one row per tracked device from the bound ABMService; the observed, notification, icon and
 * suggestCharge paths read and write single values in a private SharedPreferences file. onCreate
 * binds to the service, but the service field stays null until ProviderServiceConnection fills it,
 * so an early info query returns no rows. update writes a setting, then notifies observers of the
 * same URI when it changed a row.
 */
package com.velnenor.smartconnect.accessorybatterymonitor.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.velnenor.smartconnect.accessorybatterymonitor.usage.TimeRange;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageTracker;
import com.velnenor.smartconnect.accessorybatterymonitor.service.ABMService;

public class ABMContentProvider extends ContentProvider {

    /**
     * Its authority matches the one registered with the matcher in onCreate, so URIs built from it
     * resolve to the codes below.
     */
    public static final Uri authorityUri =
            Uri.parse("content://com.velnenor.hostapp.sbh70.accessorybatterymonitor");
    /**
     * Content URI for {@link com.velnenor.smartconnect.accessorybatterymonitor.usage.TimeRange}
     * remaining charge and
     * device names.
     * This returns multiple rows.
     */
    public static final Uri infoUri
            = Uri.withAppendedPath(authorityUri, "info");

    /**
     * Resolves to the same path as infoUri, so the matcher maps it to code 1 as well.
     */
    public static final Uri infoContentUri
            = Uri.withAppendedPath(authorityUri, "info");

    /**
     * Set and cleared by ProviderServiceConnection in its binding callbacks, which is why it is
     * package-private.
     */
    ABMService service;

    private final ServiceConnection serviceConnection =
            new ProviderServiceConnection(this);

    private UriMatcher uriMatcher;

    @Override
    public String getType(final Uri uri) {
        return null;//Not supported
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;//Not supported
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;//Not supported
    }

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            Intent intent = new Intent(context, ABMService.class);
            // BIND_AUTO_CREATE starts the service if it is not running. Binding completes
            // asynchronously, so service is still null when onCreate returns.
            context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Unknown paths match as NO_MATCH, which falls to the default branches of update and query
        // and throws IllegalArgumentException.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.velnenor.hostapp.sbh70.accessorybatterymonitor", "info", 1);
        uriMatcher.addURI(
                "com.velnenor.hostapp.sbh70.accessorybatterymonitor", "observed", 2);
        uriMatcher.addURI(
                "com.velnenor.hostapp.sbh70.accessorybatterymonitor", "notification", 3);
        uriMatcher.addURI("com.velnenor.hostapp.sbh70.accessorybatterymonitor", "icon", 4);
        uriMatcher.addURI(
                "com.velnenor.hostapp.sbh70.accessorybatterymonitor", "suggestCharge", 5);
        return true;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
                      final String[] selectionArgs) {

        // Stays zero only when a boolean setting gets no "enabled" value, and then no change
        // notification is sent.
        int updatedCount = 0;
        switch (uriMatcher.match(uri)) {
            // Nothing is stored, but one row is still counted so the notification below tells info
            // observers to requery; ABMService relies on this after each level change.
            case 1:
                // Do nothing
                updatedCount = 1;
                break;
            case 2:
                // A missing key yields null, and putString with null removes the stored address.
                String observedAddress = values.getAsString("observed");
                SharedPreferences.Editor editor = getPreferencesEditor();
                editor.putString("deviceObserved", observedAddress);
                editor.commit();
                updatedCount = 1;
                break;
            case 3:
                // Values without a Boolean "enabled" entry give null here, which leaves the
                // setting unchanged and makes the count 0.
                updatedCount = setBooleanSetting(
                        "notificationEnabled", values.getAsBoolean("enabled"));
                break;
            case 4:
                updatedCount = setBooleanSetting(
                        "iconEnabled", values.getAsBoolean("enabled"));
                break;
            case 5:
                updatedCount = setBooleanSetting(
                        "suggestCharge", values.getAsBoolean("enabled"));
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }

        Context context = getContext();
        // Only observers of this URI are notified. A null context skips the notification but still
        // returns the count.
        if ((updatedCount > 0) && (context != null)) {
            ContentResolver resolver = context.getContentResolver();
            resolver.notifyChange(uri, null);
        }
        return updatedCount;
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
                        final String[] selectionArgs, final String sortOrder) {
        MatrixCursor resultCursor;

        switch (uriMatcher.match(uri)) {
            case 1:
                // The column order must match the order of the values in addRow below: the
                // tracker's computeRange supplies low and high, and remainingCharge fills the
                // idleTime column.
                resultCursor = new MatrixCursor(new String[]{"deviceName", "batteryLevel",
                        "timeLeftSecs", "atLeastTimeLeftSecs", "address", "idleTime",
                        "reportedLevel",
                });

                if (service != null) {
                    // getDeviceList also pushes every tracker's current level to its registered
                    // DeviceListener, so each info query has that side effect.
                    for (UsageTracker info : service.deviceManager.getDeviceList()) {
                        TimeRange remainingTimeRange = info.computeRange();
                        resultCursor.addRow(new Object[]{
                                info.type.name, info.percent(),
                                remainingTimeRange.low, remainingTimeRange.high,
                                info.type.address, info.remainingCharge(), info.level,
                        });
                    }
                }
                break;
            case 2:
                resultCursor = new MatrixCursor(new String[]{"observed"});
                String observedAddress = getPreferences().getString(
                        "deviceObserved", null);
                resultCursor.addRow(new Object[]{observedAddress});
                break;
            case 3:
                // Each setting path returns one row with one "enabled" column. Settings that were
                // never written read as true.
                resultCursor = new MatrixCursor(new String[]{"enabled"});
                boolean isNotificationEnabled = getBooleanSetting(
                        "notificationEnabled");
                resultCursor.addRow(new Object[]{isNotificationEnabled});
                break;
            case 4:
                resultCursor = new MatrixCursor(new String[]{"enabled"});
                boolean isIconEnabled
                        = getBooleanSetting("iconEnabled");
                resultCursor.addRow(new Object[]{isIconEnabled});
                break;
            case 5:
                resultCursor = new MatrixCursor(new String[]{"enabled"});
                boolean isRecommendChargeEnabled
                        = getBooleanSetting("suggestCharge");
                resultCursor.addRow(new Object[]{isRecommendChargeEnabled});
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI " + uri);
        }
        return resultCursor;
    }

    /**
     * Returns the row count that update reports: 0 when enabled is null and nothing is written,
     * otherwise 1 after a synchronous commit.
     */
    private int setBooleanSetting(final String name, final Boolean enabled) {
        if (enabled == null) {
            return 0;
        }

        SharedPreferences.Editor editor = getPreferencesEditor();
        editor.putBoolean(name, enabled);
        editor.commit();
        return 1;
    }

    private SharedPreferences getPreferences() {
        Context context = getContext();
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences("AccessoryBatteryMonitorServiceSettings",
                Context.MODE_PRIVATE);
    }

    private boolean getBooleanSetting(final String name) {
        // The default of true makes all three settings enabled until they are explicitly set to
        // false.
        return getPreferences().getBoolean(name, true);
    }

    private SharedPreferences.Editor getPreferencesEditor() {
        return getPreferences().edit();
    }

}
