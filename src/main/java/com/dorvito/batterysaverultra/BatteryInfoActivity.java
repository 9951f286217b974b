/*
 * Shows a one-time snapshot of the battery: level, health, temperature, charging status, voltage
 * and technology. onCreate reads the last sticky ACTION_BATTERY_CHANGED broadcast, converts its
 * raw extras into display units and text, and writes each value into its TextView. Nothing updates
 * while the screen stays open.
 */
package com.dorvito.batterysaverultra;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class BatteryInfoActivity extends AppCompatActivity {

    TextView batteryLevelV, batteryTypeV, batteryTemperatureV, batteryVoltageV, batteryHealthV, batteryStatusV;
    private static final String TAG = "BatteryInfoActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_battery_info);

        BatteryManager bm = (BatteryManager) getSystemService(BATTERY_SERVICE);
        // Passing a null receiver registers nothing and just returns the current sticky battery
        // intent.
        Intent intent = getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int batteryScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level is relative to scale, so the percent is level divided by scale, times 100: a level
        // of 45 on a scale of 100 gives 45.0.
        float battery = ((float)batteryLevel/(float)batteryScale) * 100;
        Log.i(TAG, "Battery level: "+battery);

        int voltageInt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        // The extra is in millivolts, so 3850 becomes 3.85 V.
        float voltageFloat = (float)voltageInt/1000;
        Log.i(TAG, "Voltage : "+voltageFloat);

        int temperatureInt = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        // The extra is in tenths of a degree Celsius, so 312 becomes 31.2.
        float temperatureFloat = (float)temperatureInt/10;
        Log.i(TAG, "Temperature : "+temperatureFloat);

        // Technology arrives as text in the broadcast extras and is shown as it comes.
        String type = intent.getExtras().getString(BatteryManager.EXTRA_TECHNOLOGY);
        Log.i(TAG, "Type : "+type);

        int integralStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
        String status = "Unknown";
        // Codes without a case here, such as BATTERY_STATUS_UNKNOWN, keep the text Unknown.
        switch (integralStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                status = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                status = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                status = "Full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                status = "Not charging";
                break;
        }
        Log.i(TAG, "Status : "+status);

        int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
        String healthString = "Unknown";
        // Health codes without a case, including BATTERY_HEALTH_UNKNOWN, keep the text Unknown.
        switch(health){

            case BatteryManager.BATTERY_HEALTH_COLD:
                healthString = "Cold";
                break;
            case BatteryManager.BATTERY_HEALTH_DEAD:
                healthString = "Dead";
                break;
            case BatteryManager.BATTERY_HEALTH_GOOD:
                healthString = "Good";
                break;
            case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                healthString = "Overheat";
                break;
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                healthString = "Over voltage";
                break;
            case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                healthString = "Unspecified failure";
                break;

        }
        Log.i(TAG, "Health : "+healthString);

        batteryLevelV = findViewById(R.id.batteryLevel);
        // Each label is the string resource followed directly by the value, so the resource text
        // supplies any separator. The level shows as a float, such as 45.0%.
        batteryLevelV.setText(getString(R.string.level)+battery+"%");

        batteryHealthV = findViewById(R.id.batteryHealth);
        batteryHealthV.setText(getString(R.string.health)+healthString);

        batteryTemperatureV = findViewById(R.id.batteryTemperature);
        batteryTemperatureV.setText(getString(R.string.temperature)+temperatureFloat+" °C");

        batteryStatusV = findViewById(R.id.batteryStatus);
        batteryStatusV.setText(getString(R.string.status)+status);

        batteryVoltageV = findViewById(R.id.batteryVoltage);
        batteryVoltageV.setText(getString(R.string.voltage)+voltageFloat+" V");

        batteryTypeV = findViewById(R.id.batteryType);
        batteryTypeV.setText(getString(R.string.type)+type);
    }
}
