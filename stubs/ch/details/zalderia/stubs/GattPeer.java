package ch.details.zalderia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.brirerex.ble.GATTAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the radio side of a BLE peripheral (a device, not rebuilt), played through
 * Robolectric's Bluetooth shadows: it accepts a GATT connection to its address, offers its
 * services, and sees every read and write the phone makes, so that a subclass can answer them as
 * the device would. Callbacks reach the phone later, on the main looper, as the stack's do.
 */
public abstract class GattPeer {
    protected final BluetoothDevice device;
    protected final List<BluetoothGattService> services = new ArrayList<>();
    protected final Handler main = new Handler(Looper.getMainLooper());
    /** false: the phone's connection attempts never complete (out of reach). */
    public boolean reachable = true;
    /** The largest MTU the device takes; a longer write fails, as on a real link. */
    public int mtu = 517;
    /** The signal strength the phone reads, in dBm. */
    public int rssi = -60;
    protected BluetoothGatt gatt;
    protected BluetoothGattCallback phone;

    protected GattPeer(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Adds a service whose characteristics have the given UUIDs and properties, in pairs. */
    protected BluetoothGattService addService(String uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString((String) characteristics[i]), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[0]); // the stack answers reads only of a characteristic with a value
            if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GATTAttributes.CLIENT_CHARACTERISTIC_CONFIG), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        services.add(service);
        return service;
    }

    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic c : service.getCharacteristics())
                shadow.allowCharacteristicNotification(c);
        }
        synchronized (this) {
            gatt = newGatt;
            phone = shadow.getGattCallback();
        }
        shadow.setGattCallback(new Radio(phone));
        shadow.setRssi(rssi);
        if (reachable)
            main.postDelayed(() -> shadow.notifyConnection(device.getAddress()), 100);
    }

    public synchronized boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The link drops, as when the device is switched off. */
    public void dropLink() {
        BluetoothGatt current;
        synchronized (this) {
            current = gatt;
        }
        if (current != null)
            shadowOf(current).notifyDisconnection(device.getAddress());
    }

    /** Sends a notification of c with the given value to the phone. */
    protected void notifyPhone(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g;
        BluetoothGattCallback p;
        synchronized (this) {
            g = gatt;
            p = phone;
        }
        if (g == null || !shadowOf(g).isConnected())
            return;
        c.setValue(value);
        p.onCharacteristicChanged(g, c);
    }

    protected BluetoothGattCharacteristic characteristic(String uuid) {
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(uuid));
            if (c != null)
                return c;
        }
        return null;
    }

    /** The value the device answers to a read of c. */
    protected abstract byte[] read(BluetoothGattCharacteristic c);

    /** What the device does with a value the phone wrote to c. */
    protected abstract void written(BluetoothGattCharacteristic c, byte[] value);

    /** Stands between the stack and the phone's callback: the device's side of each operation. */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Radio(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A link to a device out of reach never comes up, however the phone asks for it.
            if (newState == BluetoothProfile.STATE_DISCONNECTED || reachable)
                main.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (GattPeer.this) {
                c.setValue(read(c));
            }
            to.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getValue().length > mtu - 3)
                status = BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
            else synchronized (GattPeer.this) {
                written(c, c.getValue());
            }
            to.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            to.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            to.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            to.onMtuChanged(g, Math.min(mtu, GattPeer.this.mtu), status);
        }
    }
}
