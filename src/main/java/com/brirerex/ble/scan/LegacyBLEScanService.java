/*
 * Scans for Bluetooth LE devices with the older BluetoothAdapter.startLeScan API, keeping the same
 * idle and scanning states, timeout runnable, listener events and device list as the newer
 * scanner. Because this API is started here without filters, scanDevices stores the requested
 * UUIDs in m_currentFilters, and the scan callback parses each raw advertisement with parseUuids
 * to drop devices that do not advertise all of them. init must supply the adapter before
 * scanDevices. The timeout, interruptScanDevices, or a failed start each end the scan through
 * endScanDevices, which returns the state to idle.
 */
package com.brirerex.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.brirerex.utils.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class LegacyBLEScanService extends BLEScanService
{
    private static final String TAG = LegacyBLEScanService.class.getSimpleName();

    public static final int SCAN_STATE_IDLE = 0;
    public static final int SCAN_STATE_SCANNING = 1;

    public static final int SCAN_PERIOD = 10 * 1000;

    private BluetoothAdapter m_bleAdptr = null;
    private int m_state = SCAN_STATE_IDLE;
    private ArrayList<BluetoothDevice> m_bleDevices = new ArrayList<>();
    /**
     * UUIDs requested by the latest scanDevices call, replaced at each scan start; empty means
     * every device is reported.
     */
    private List<UUID> m_currentFilters = new ArrayList<>();

    private Handler                    m_stopScanHandler = new Handler();
    private final Runnable             m_stopScanRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            endScanDevices();
            if(m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanStopped();
        }
    };

    private DeviceDiscoveryListener m_deviceDiscoveryListener = null;

    private BluetoothAdapter.LeScanCallback m_bleScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(BluetoothDevice a_device, int a_rssi, byte[] a_scanRecord)
        {
            // Logged before filtering, so devices that the UUID check later drops still appear in
            // the log.
            Logger.getInstance().logDebug(TAG, "Device discovered : " + a_device.getAddress());

            // Only report devices advertising every requested service UUID
            if(m_currentFilters != null && m_currentFilters.size() > 0)
            {
                // A device must list every requested UUID: with filters A and B, an advertisement
                // naming only A is dropped, while one naming A, B and C passes.
                List<UUID> l_uuids = parseUuids(a_scanRecord);
                if(!l_uuids.containsAll(m_currentFilters))
                    return;
            }

            // Equality goes by device address, so each device is listed once while the listener
            // still gets every report that passes the filter.
            if(!m_bleDevices.contains(a_device))
                m_bleDevices.add(a_device);

            if(m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onDeviceDiscovered(a_device, a_rssi, a_scanRecord);
        }
    };

    public class BLEScanBinder extends Binder
    {
        public LegacyBLEScanService getService() { return LegacyBLEScanService.this; }
    }
    private final IBinder m_binder = new BLEScanBinder();

    @Override
    public IBinder onBind(Intent intent)
    {
        return m_binder;
    }

    @Override
    public void init(BluetoothAdapter a_bleAdptr)
    {
        m_bleAdptr = a_bleAdptr;
    }

    @Override
    public void scanDevices(UUID[] a_uuids, long a_timeout)
    {
        try
        {
            // A call made during a scan returns without replacing the filters, clearing the list
            // or changing the timeout.
            if (m_state == SCAN_STATE_SCANNING)
            {
                return;
            }
            m_state = SCAN_STATE_SCANNING;
            m_bleDevices.clear();

            if (m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanStarted();

            // Copied into the field so the callback reads its own list, not the caller's array; a
            // null array leaves the filters empty and so disables filtering.
            m_currentFilters.clear();
            if(a_uuids != null)
            {
                for(UUID u: a_uuids)
                    m_currentFilters.add(u);
            }

            // A false return is turned into an exception so the catch path below resets the state
            // and reports the stop.
            if (!m_bleAdptr.startLeScan(m_bleScanCallback))
                throw new IllegalStateException("startLeScan refused");

            // A timeout of 0 or less posts nothing, so the scan runs until interruptScanDevices is
            // called.
            if (a_timeout > 0)
                m_stopScanHandler.postDelayed(m_stopScanRunnable, a_timeout);
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("LegacyBLEScanService.scanDevices():" + e.toString());
            // A scan that did not start ends as a stop, as at its timeout, so later scans are not
            // refused.
            m_stopScanRunnable.run();
        }
    }

    /**
     * Removes the pending timeout before stopping so an early stop cannot fire a later
     * onScanStopped; the state is reset even when stopLeScan throws, and callers send the listener
     * event.
     */
    private void endScanDevices()
    {
        try
        {
            m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
            m_bleAdptr.stopLeScan(m_bleScanCallback);
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("LegacyBLEScanService.endScanDevices():" + e.toString());
        }
        m_state = SCAN_STATE_IDLE;
    }

    @Override
    public void interruptScanDevices()
    {
        try
        {
            endScanDevices();

            if (m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanInterrupted();
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("LegacyBLEScanService.interruptScanDevices():" + e.toString());
        }
    }

    @Override
    public boolean isScanning()
    {
        return m_state == SCAN_STATE_SCANNING;
    }

    @Override
    public ArrayList<BluetoothDevice> getBleDevices()
    {
        return m_bleDevices;
    }

    @Override
    public void setDeviceDiscoveryListener(DeviceDiscoveryListener a_deviceDiscoveryListener)
    {
        m_deviceDiscoveryListener = a_deviceDiscoveryListener;
    }

    /**
     * Walks the advertisement as a chain of structures, each a length byte, then a type byte, then
     * length minus one data bytes. Only the 16-bit and 128-bit service UUID list types add
     * entries; all others are skipped whole.
     */
    private List<UUID> parseUuids(byte[] a_advertisedData)
    {
        List<UUID> l_uuidz = new ArrayList<>();
        ByteBuffer l_buffer = ByteBuffer.wrap(a_advertisedData).order(ByteOrder.LITTLE_ENDIAN);
        // At least three bytes must remain for a length, a type and some data.
        while (l_buffer.remaining() > 2)
        {
            int l_length = l_buffer.get() & 0xFF;
            // A zero length marks the end of the meaningful data, with only padding after it.
            if (l_length == 0)
                break;
            // A structure claiming more bytes than remain is truncated, so parsing stops rather
            // than read past the buffer.
            if (l_length > l_buffer.remaining())
                break;

            byte l_type = l_buffer.get();
            int l_dataLength = l_length - 1;
            // The end is fixed before reading the data so the buffer can jump to the next
            // structure however much data was consumed.
            int l_end = l_buffer.position() + l_dataLength;
            switch (l_type)
            {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    while (l_dataLength >= 2)
                    {
                        // The 16-bit value is placed into the Bluetooth base UUID: bytes 0x34 0x12
                        // read little-endian give 0x1234, which becomes
                        // 00001234-0000-1000-8000-00805f9b34fb.
                        l_uuidz.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", l_buffer.getShort())));
                        l_dataLength -= 2;
                    }
                    break;

                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    // Loop through the advertised 128-bit UUID's.
                    while (l_dataLength >= 16)
                    {
                        // Little-endian: least significant half comes first
                        long lsb = l_buffer.getLong();
                        long msb = l_buffer.getLong();

                        // The UUID travels fully reversed, so reading each 8-byte half as a
                        // little-endian long gives the low half first and the high half second.
                        l_uuidz.add(new UUID(msb, lsb));
                        l_dataLength -= 16;
                    }
                    break;

                default:
                    break;
            }
            // Moving to the precomputed end also skips odd trailing bytes, such as the last byte
            // of a 3-byte 16-bit list, and the data of every type not handled above.
            l_buffer.position(l_end);
        }
        return l_uuidz;
    }
}
