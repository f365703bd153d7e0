/*
 * Takes one snapshot of the battery state and stores it as a history row. It reads the sticky
 * ACTION_BATTERY_CHANGED broadcast without subscribing. It then maps status and plug source to its
 * own codes and converts voltage and temperature to whole units. The resulting
 * ContainerDeviceEvent is inserted into BatteryHistoryDb under the shared battery lock.
 */
package device.battery;

import app.common.AppConstants;
import app.common.SdkDateUtils;
import app.common.NoneValue;
import app.storage.AppPreferences;
import analytics.storage.BatteryHistoryDb;
import analytics.storage.SyncLocks;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

public class DeviceBatteryRecorder {

    public void record(Context context, AppPreferences appPreferences) {
        ContainerDeviceEvent containerDeviceBattery;
        int healthSt = NoneValue.NONE;
        // Passing a null receiver returns the last sticky battery broadcast without registering
        // anything, so there is nothing to unregister; the result may be null.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == intent) {
            // With no broadcast every reading is -1, but a row is still written with the current
            // time and zone offset.
            containerDeviceBattery = new ContainerDeviceEvent(-1, -1, -1, -1, -1.0D, System.currentTimeMillis(), SdkDateUtils.getTimeZoneOffset());
        } else {
            healthSt = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
            int statusSt;
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            final int expireTime = AppConstants.SHORT_DELAY_MS;
            // Status codes: charging is split by plug source into 1 for USB, 2 for wireless and 3
            // for anything else; 4 is discharging, 5 not charging, 6 full, and 0 covers unknown or
            // any other value.
            switch (status) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    // When the plugged extra is absent it defaults to AC, which lands in the
                    // default branch as code 3.
                    int chargeSource = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
                    switch (chargeSource) {
                        case BatteryManager.BATTERY_PLUGGED_USB:
                            statusSt = 1;
                            break;
                        case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                            statusSt = 2;
                            break;
                        default:
                            statusSt = 3;
                    }
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    statusSt = 4;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    statusSt = 5;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    statusSt = 6;
                    break;
                default:
                    statusSt = 0;
                    break;
            }
            int voltageMc = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            int voltageSt = voltageMc;
            // Voltage arrives in millivolts and integer division truncates it to whole volts, so
            // 4150 becomes 4; values of -1 or 0 are kept unchanged.
            if (voltageMc > 0) {
                voltageSt = voltageMc / 1000;
            }
            int levelSt = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int tempMc = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            double tempSt = tempMc;
            // Temperature arrives in tenths of a degree Celsius, so 285 becomes 28.5; readings
            // that are not positive, including the -1 default, are kept as they are.
            if (tempMc > 0) {
                tempSt = (double) tempMc / 10.0D;
            }
            containerDeviceBattery = new ContainerDeviceEvent(healthSt, statusSt, voltageSt, levelSt, tempSt, System.currentTimeMillis(), SdkDateUtils.getTimeZoneOffset());
            containerDeviceBattery.toString();
        }
        // Inserts are serialised on SyncLocks.batteryLock so that concurrent writers to the
        // battery history do not interleave.
        synchronized (SyncLocks.batteryLock) {
            new BatteryHistoryDb(context).insert(containerDeviceBattery);
        }
    }
}
