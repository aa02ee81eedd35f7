/*
 * Stand-in part of the light: a shadow of BluetoothGatt, registered in robolectric.properties,
 * that answers discovery, writes and disconnects later on the main looper as a real link does,
 * where Robolectric's own shadow answers inside the call. Written frames go to the StandInLight.
 */
package ch.regent.tunablewhite.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class LightGattShadow extends ShadowBluetoothGatt {

    @RealObject
    private BluetoothGatt mGatt;

    private StandInLight mLight;

    void setLight(StandInLight light) {
        mLight = light;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        StandInLight.later(() -> super.discoverServices());
        return true;
    }

    /**
     * Always returns true and reports GATT_SUCCESS, unlike BluetoothGatt, which returns false
     * while another request is still pending.
     */
    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        final byte[] frame = characteristic.getValue();
        StandInLight.later(() -> {
            if (mLight != null) {
                mLight.receive(mGatt, frame);
            }
            if (getGattCallback() != null) {
                getGattCallback().onCharacteristicWrite(mGatt, characteristic, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        StandInLight.later(() -> {
            if (getGattCallback() != null) {
                getGattCallback().onDescriptorWrite(mGatt, descriptor, BluetoothGatt.GATT_SUCCESS);
            }
        });
        return true;
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (mLight != null) {
            mLight.onDisconnection(mGatt);
        }
        StandInLight.later(() -> super.disconnect());
    }
}
