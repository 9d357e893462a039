package com.velnenor.smartconnect.accessorybatterymonitor.storage;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.velnenor.smartconnect.accessorybatterymonitor.DeviceModels;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.DeviceType;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.ReferenceData;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.ReferenceProfile;
import com.velnenor.smartconnect.accessorybatterymonitor.usage.UsageTracker;
import com.velnenor.smartconnect.accessorybatterymonitor.estimator.Estimator;
import com.velnenor.smartconnect.accessorybatterymonitor.estimator.EstimatorConfigException;
import com.velnenor.smartconnect.accessorybatterymonitor.estimator.EstimatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class EstimatorStore {

    private final DatabaseHelper helper;

    private final ReferenceData referenceData;

    private final EstimatorFactory estimatorFactory;

    /**
     * Creates store for Battery state.
     *
     * @param helper        database helper
     * @param referenceData collection of reference profiles
     * @param factory       estimator factory
     */
    public EstimatorStore(final DatabaseHelper helper,
                          final ReferenceData referenceData,
                          final EstimatorFactory factory) {
        this.helper = helper;
        this.referenceData = referenceData;
        this.estimatorFactory = factory;
    }

    /**
     * Reads the stored battery state from the query result.
     *
     * @param result    query result
     * @param type      device type
     * @param reference reference profile
     *
     * @return battery usage tracker
     *
     * @throws EstimatorConfigException JSON error
     */
    private static UsageTracker readState(final Cursor result,
                                          final DeviceType type,
                                          final ReferenceProfile reference)
    throws EstimatorConfigException {
        // Only the first row is read, since address is the primary key.
        result.moveToFirst();
        // usage_at_level holds the elapsed seconds that saveState wrote from getElapsed.
        long elapsedSeconds = result.getLong(result.getColumnIndex("usage_at_level"));
        int batteryLevel = result.getInt(result.getColumnIndex("level"));
        String jsonConfig = result.getString(result.getColumnIndex("estimator_config"));
        JSONObject json;
        try {
            // Unparsable saved JSON becomes null, so chooseEstimator falls back to the reference
            // profile.
            json = new JSONObject(jsonConfig);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        Estimator estimator = chooseEstimator(json, reference.json);
        return new UsageTracker(batteryLevel, elapsedSeconds, type, reference, estimator);
    }

    /**
     * Selects appropriate estimator.
     *
     * @param savedConfig saved config
     * @param config      config from reference profiles.
     *
     * @return new estimator
     */
    private static Estimator chooseEstimator(final JSONObject savedConfig, final JSONObject config)
            throws EstimatorConfigException {
        Estimator savedEstimator;
        // An empty or broken saved config falls back to the reference profile. An error from the
        // reference profile itself propagates to the caller.
        if (savedConfig == null || savedConfig.length() == 0) {
            savedEstimator = EstimatorFactory.create(config);
        } else {
            try {
                savedEstimator = EstimatorFactory.create(savedConfig);
            } catch (EstimatorConfigException e) {
                savedEstimator = EstimatorFactory.create(config);
            }
        }
        return savedEstimator;
    }

    /**
     * Loads battery status from database.
     *
     * @param device wearable device
     *
     * @return battery usage tracker object
     *
     * @throws EstimatorConfigException JSON-config error
     */
    public UsageTracker loadState(final BluetoothDevice device) throws EstimatorConfigException {
        String name = device.getName();
        ReferenceProfile reference;
        // Profiles are looked up by device name, not address.
        reference = referenceData.profiles.get(name);
        if (reference == null && DeviceModels.isSbh70OrRoss(name)) {
            // Fall back to the SBH70 profile for related models
            reference = referenceData.profiles.get("SBH70");
        }
        if (reference == null) {
            throw new EstimatorConfigException("Unknown device type " + name);
        }
        DeviceType type = new DeviceType(name, device.getAddress());

        try (Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT * FROM batteryEstimators WHERE address = ?",
                new String[]{device.getAddress()})) {

            // The cursor is closed by try-with-resources after readState returns.
            if (cursor.getCount() > 0) {
                return readState(cursor, type, reference);
            } else {
                // No previous battery state found, load reference profile
                Estimator curve = EstimatorFactory.create(reference.json);
                return new UsageTracker(type, reference, curve);
            }
        }
    }

    /**
     * Saves the battery usage with device info.
     * @param tracker The usage statistics object which needs to be stored.
     */
    public void saveState(final UsageTracker tracker) {
        try {
            SQLiteDatabase db = helper.getWritableDatabase();
            long elapsedSeconds = tracker.getElapsed();
            int level = tracker.level;
            String address = tracker.type.address;
            JSONObject curveData = tracker.curve.toJson();
            // A null toJson is stored as "", which fails to parse on load and restores the
            // reference profile.
            String json = (curveData != null) ? curveData.toString() : "";

            ContentValues values = new ContentValues(5);
            values.put("level", level);
            values.put("usage_at_level", elapsedSeconds);
            values.put("address", address);
            values.put("estimator_config", json);
            values.put("timestamp", System.currentTimeMillis());

            // Update first, and insert only when no row exists for this address.
            int updated = db.update("batteryEstimators", values, "address = ?",
                    new String[]{address});

            if (updated <= 0) {
                db.insert("batteryEstimators", null, values);

                //Removes values which are over 150 days old.
                String[] whereArgs = {
                        Long.toString(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000 * 5)
                };
                // Pruning runs only when a new row is inserted. The cutoff is 30·24·60·60·1000·5 =
                // 12,960,000,000 ms, which is 150 days; the 30L literal keeps the product in long
                // range.
                db.delete("batteryEstimators", "timestamp < ?", whereArgs);
            }

        } catch (SQLiteException e) {
            // On SQLite errors the save is dropped after logging.
            e.printStackTrace();
        }
    }
}
