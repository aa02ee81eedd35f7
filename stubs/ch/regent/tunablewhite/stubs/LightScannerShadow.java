/*
 * Stand-in part of the light: a shadow of BluetoothLeScanner, registered in
 * robolectric.properties, that lets each StandInLight in range answer a started scan later on the
 * main looper, where Robolectric's own shadow delivers results inside startScan.
 */
package ch.regent.tunablewhite.stubs;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.List;

@Implements(BluetoothLeScanner.class)
public class LightScannerShadow extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        StandInLight.advertise(this, filters, callback);
    }
}
