/*
 * Scans for Bluetooth LE devices with the BluetoothLeScanner API and hands the service to binding
 * clients through BLEScanBinder. init must supply the adapter before scanDevices, which moves
 * m_state to scanning, clears the device list, tells the listener, builds one service-UUID filter
 * per given UUID, starts the scan and may post a timeout. Each scan result adds its device to
 * m_bleDevices at most once and is forwarded to the listener. A scan ends through the timeout
 * runnable, interruptScanDevices or onScanFailed, and each of these returns m_state to idle.
 */
package com.brirerex.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;

import com.brirerex.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class L21BLEScanService extends BLEScanService
{
    private static final String TAG = L21BLEScanService.class.getSimpleName();

    public static final int SCAN_STATE_IDLE = 0;
    public static final int SCAN_STATE_SCANNING = 1;

    public static final int SCAN_PERIOD = 10 * 1000;

    private BluetoothAdapter m_bleAdptr = null;
    /**
     * Only the scanning state makes scanDevices return early, so every path that ends a scan must
     * set this back to idle.
     */
    private int m_state = SCAN_STATE_IDLE;
    /**
     * Distinct devices seen since the last scan start; getBleDevices hands out this same list, so
     * callers see it change as results arrive.
     */
    private ArrayList<BluetoothDevice> m_bleDevices = new ArrayList<>();

    /**
     * Created with no explicit Looper, so it posts to the Looper of the thread that constructs the
     * service, and the timeout runs there.
     */
    private Handler                    m_stopScanHandler = new Handler();
    /**
     * The same Runnable object is posted as the timeout and removed in endScanDevices, which is
     * what lets removeCallbacks cancel a pending timeout; it is also run directly when a scan
     * fails to start.
     */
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

    // API 21
    private ScanCallback m_bleScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice l_device = result.getDevice();
            int l_rssi = result.getRssi();
            byte [] l_dat = result.getScanRecord().getBytes();

            // BluetoothDevice equality goes by address, so repeated advertisements from one device
            // keep a single list entry, while the listener still gets every report with its new
            // RSSI and record.
            if(!m_bleDevices.contains(l_device))
                m_bleDevices.add(l_device);

            if(m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onDeviceDiscovered(l_device, l_rssi, l_dat);
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            switch(errorCode)
            {
                case SCAN_FAILED_ALREADY_STARTED:
                    Logger.getInstance().logWarning(TAG, "Scan already started");
                    break;
                case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                    Logger.getInstance().logWarning(TAG, "App cannot register. Scan failed");
                    break;
                case SCAN_FAILED_FEATURE_UNSUPPORTED:
                    Logger.getInstance().logWarning(TAG, "Power optimized scan not supported");
                    break;
                case SCAN_FAILED_INTERNAL_ERROR:
                    Logger.getInstance().logWarning(TAG, "Scan failed with internal error");
                    break;
                default:
                    Logger.getInstance().logWarning(TAG, "Unknown scan error");
                    break;
            }
            // A failed scan ends as a stop. The state must go back to idle here, or every later
            // scanDevices call would return early. Its pending timeout goes too, or it would stop
            // the next scan.
            m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
            m_state = SCAN_STATE_IDLE;
            if(m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanStopped();
        }
    };

    public class BLEScanBinder extends Binder
    {
        public L21BLEScanService getService() { return L21BLEScanService.this; }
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
            // A call made during a scan neither restarts it nor clears the list nor changes its
            // pending timeout.
            if (m_state == SCAN_STATE_SCANNING)
            {
                return;
            }
            m_state = SCAN_STATE_SCANNING;
            // Cleared before onScanStarted so the listener finds an empty list at the start of the
            // new scan.
            m_bleDevices.clear();

            if (m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanStarted();

            BluetoothLeScanner bluetoothLeScanner = m_bleAdptr.getBluetoothLeScanner();
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            List<ScanFilter> filters = new ArrayList<>();

            // With null or no UUIDs the filter list stays empty and every advertiser is reported;
            // with several, the scanner reports a device matching any one of the filters, not all
            // of them.
            if(a_uuids != null && a_uuids.length > 0)
            {
                for(UUID u: a_uuids)
                {
                    ParcelUuid pUuid = new ParcelUuid(u);
                    ScanFilter sf = new ScanFilter.Builder().setServiceUuid(pUuid).build();
                    filters.add(sf);
                }
            }

            bluetoothLeScanner.startScan(filters, settings, m_bleScanCallback);

            // A timeout of 0 or less posts nothing, so the scan runs until interruptScanDevices or
            // a failure; a timeout of 10000 stops it after ten seconds and then sends
            // onScanStopped.
            if (a_timeout > 0)
                m_stopScanHandler.postDelayed(m_stopScanRunnable, a_timeout);
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("L21BLESCanService.scanDevices():" + e.toString());
            // A scan that did not start ends as a stop, as at its timeout, so later scans are not
            // refused.
            m_stopScanRunnable.run();
        }
    }

    /**
     * Clears the pending timeout first so that a scan stopped early cannot later fire a stray
     * onScanStopped. The state is reset outside the try, so it becomes idle even if stopScan
     * throws. No listener is told here; each caller sends its own event.
     */
    private void endScanDevices()
    {
        try
        {
            m_stopScanHandler.removeCallbacks(m_stopScanRunnable);
            m_bleAdptr.getBluetoothLeScanner().stopScan(m_bleScanCallback);
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("L21BLESCanService.endScanDevices():" + e.toString());
        }
        m_state = SCAN_STATE_IDLE;
    }

    @Override
    public void interruptScanDevices()
    {
        try
        {
            // An interrupted scan reports onScanInterrupted instead of onScanStopped, which only
            // the timeout and failure paths send.
            endScanDevices();

            if (m_deviceDiscoveryListener != null)
                m_deviceDiscoveryListener.onScanInterrupted();
        }
        catch(Exception e)
        {
            Logger.getInstance().logError("L21BLESCanService.interruptScanDevices():" + e.toString());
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
}
