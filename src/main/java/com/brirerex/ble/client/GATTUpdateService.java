/*
 * Runs a bound Android service that owns one BluetoothGatt connection and sends every GATT read,
 * write, RSSI read and MTU request through a single job queue. Callers bind through LocalBinder,
 * call initialize with an adapter, then connect, which opens the GATT link and starts an
 * ExecutionTask thread. Operations are queued as GATTJob objects, and that thread starts them one
 * at a time once the state is STATE_CONNECTED. Completion callbacks in m_gattCallback clear the
 * in-flight flag and hand results to listener maps keyed by UUID, while connection, discovery,
 * RSSI and MTU events go out as broadcast intents. Disconnection stops the thread, drops queued
 * jobs and listeners, can refresh the device's service cache, and closes the BluetoothGatt.
 */
package com.brirerex.ble.client;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.brirerex.ble.GATTAttributes;
import com.brirerex.utils.Converter;
import com.brirerex.utils.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

// Service for managing connection and data communication with a GATT server hosted on a
// given Bluetooth LE device.
public class GATTUpdateService extends Service {

    /**
     * These are the values of m_connectionState. ExecutionTask only starts queued jobs while the
     * state is STATE_CONNECTED, so jobs added during STATE_CONNECTING wait in the queue.
     */
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /**
     * These are the action strings for the intents this service broadcasts. The connected path
     * announces ACTION_GATT_SERVICES_DISCOVERING, followed on success by
     * ACTION_GATT_SERVICES_DISCOVERED.
     */
    public final static String ACTION_GATT_CONNECTED =
            "com.brirerex.ble.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "com.brirerex.ble.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERING =
            "com.brirerex.ble.ACTION_GATT_SERVICES_DISCOVERING";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "com.brirerex.ble.ACTION_GATT_SERVICES_DISCOVERED";
    /**
     * RSSI and MTU intents carry the measured value in EXTRA_VALUE and the GATT status in
     * EXTRA_STS, and both are sent only when the status is GATT_SUCCESS.
     */
    public final static String ACTION_GATT_RSSI_CHANGED =
            "com.brirerex.ble.ACTION_GATT_RSSI_CHANGED";
    public final static String ACTION_GATT_MTU_CHANGED =
            "com.brirerex.ble.ACTION_GATT_MTU_CHANGED";
    /**
     * These are the extra keys read by receivers of the RSSI and MTU broadcasts, and both hold
     * ints.
     */
    public final static String EXTRA_STS =
            "com.brirerex.ble.EXTRA_STS";
    public final static String EXTRA_VALUE =
            "com.brirerex.ble.EXTRA_VALUE";

    private final static String TAG = GATTUpdateService.class.getSimpleName();
    /**
     * This is a one-shot request consumed by refreshDeviceCache. Once a disconnect has acted on
     * it, it stays false until forceRefreshServicesAtDisconnection(true) is called again.
     */
    private boolean m_needForceRefreshOnDisconnection = false;

    /**
     * This only arms or disarms the flag, and the refresh itself happens in the next disconnect().
     * For example, after true is passed here, the next disconnect clears the device's cached
     * services once.
     */
    public void forceRefreshServicesAtDisconnection(boolean refresh) {
        m_needForceRefreshOnDisconnection = refresh;
    }

    /**
     * This runs at the end of disconnect(), while mBluetoothGatt is still set, because every step
     * here needs that object. The flag is cleared before the null checks, so a refresh request is
     * used up even when there is no BluetoothGatt to refresh. The bond state is only read for the
     * log and does not change what happens.
     */
    protected void refreshDeviceCache(){
        String readableBondState = "Unknown";
        Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : " + "Enter method needed = " + m_needForceRefreshOnDisconnection);
        try {
            if (!m_needForceRefreshOnDisconnection) {
                return;
            } else {
                m_needForceRefreshOnDisconnection = false;
            }
            if (mBluetoothGatt == null) {
                Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : " + "mBluetoothGatt is null!");
                return;
            }
            if (mBluetoothGatt.getDevice() == null) {
                Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : " + "mBluetoothGatt.getDevice() is null!");
                return;
            }
            // Any bond state other than the three listed leaves the label as Unknown.
            switch (mBluetoothGatt.getDevice().getBondState()) {
                case BluetoothDevice.BOND_BONDING:
                    readableBondState = "Bonding";
                    break;
                case BluetoothDevice.BOND_BONDED:
                    readableBondState = "Bonded";
                    break;
                case BluetoothDevice.BOND_NONE:
                    readableBondState = "NOT Bonded";
                    break;
            }
            Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : " + readableBondState);

            // Hidden BluetoothGatt.refresh() clears the cached services of the device
            Method localMethod = mBluetoothGatt.getClass().getMethod("refresh");
            // invoke returns the method's boolean boxed as an Object, hence the cast before
            // logging.
            if (localMethod != null) {
                boolean result = ((Boolean) localMethod.invoke(mBluetoothGatt));
                Logger.getInstance().logDebug("GATTUpdateService.refreshDeviceCache() : " + "Refreshing result " + result);
            }
        }
        catch (Exception localException) {
            // Catching Exception here also covers the checked reflection exceptions from getMethod
            // and invoke, so no failure propagates to disconnect() or to the GATT callback that
            // calls it.
            Logger.getInstance().logError("GATTUpdateService.refreshDeviceCache() : " + localException.toString());
        }
    }


    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback m_gattCallback = new BluetoothGattCallback() {

        int retry133 = 0;

        // Android calls this on a binder thread for each link change. Callbacks from any
        // BluetoothGatt other than the current mBluetoothGatt, or arriving after the field was
        // nulled, are disconnected and closed at once, so a stale object never drives this
        // service's state.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            if (gatt != null && mBluetoothGatt == null) {
                Logger.getInstance().logDebug(TAG, "onConnectionStateChange():Receive a BluetoothGatt callback with a null bluetoothGatt! Force disconnection...");
                gatt.disconnect();
                gatt.close();
                return;
            }
            else if (gatt != null && gatt != mBluetoothGatt) {
                Logger.getInstance().logDebug(TAG, "onConnectionStateChange():Receive a mismatch BluetoothGatt. Force disconnection...");
                gatt.disconnect();
                gatt.close();
                return;
            }
            // On connection the state becomes STATE_CONNECTED first, which lets ExecutionTask
            // start draining jobs, and then receivers are told that discovery is under way.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                retry133 = 0; // reset retry if connected
                Logger.getInstance().logWarning(TAG, "m_gattCallback STATE_CONNECTED " + "status " + status + " newState " + newState);
                m_connectionState = STATE_CONNECTED;
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERING);
                Logger.getInstance().logDebug(TAG, "Connected to GATT server");
                // Attempts to discover services after successful connection.
                Logger.getInstance().logDebug(TAG, "Attempting to start service discovery");
                // This stops any adapter device-discovery scan before GATT service discovery
                // starts on the link.
                mBluetoothAdapter.cancelDiscovery();
                boolean servicesStarted;
                // discoverServices only reports whether discovery started, and the found services
                // arrive later in onServicesDiscovered.
                synchronized (m_BluetoothGattMutex) {
                    servicesStarted = mBluetoothGatt.discoverServices();
                }
                if (servicesStarted) {
                    Logger.getInstance().logDebug(TAG, "Service discover started successfully");
                } else {
                    // If discovery cannot start, the state is reset and receivers are told the
                    // link is down, so ExecutionTask stops starting jobs.
                    Logger.getInstance().logError(TAG, "Service discover failed to start");
                    m_connectionState = STATE_DISCONNECTED;
                    intentAction = ACTION_GATT_DISCONNECTED;
                    broadcastUpdate(intentAction);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Order matters here: disconnect() stops ExecutionTask, drops queued jobs and
                // listeners and refreshes the cache, and that refresh needs mBluetoothGatt. So the
                // object is closed and nulled only afterwards, under the mutex. Nulling it makes
                // later callbacks from it fail the match check above, and makes a later connect()
                // build a new one.
                intentAction = ACTION_GATT_DISCONNECTED;
                Logger.getInstance().logWarning(TAG, "m_gattCallback STATE_DISCONNECTED " + "status " + status + " newState " + newState);
                disconnect();
                synchronized (m_BluetoothGattMutex) {
                    if (mBluetoothGatt != null) {
                        Logger.getInstance().logWarning(TAG, "m_bluetoothGatt close()");
                        mBluetoothGatt.close();
                        mBluetoothGatt = null;
                        Logger.getInstance().logWarning(TAG, "m_bluetoothGatt nulled");
                    }
                }
                // The state and the broadcast come last, after all cleanup, so a receiver that
                // reconnects on ACTION_GATT_DISCONNECTED finds mBluetoothGatt already null.
                m_connectionState = STATE_DISCONNECTED;
                broadcastUpdate(intentAction);
            }

        }

        // Discovery is not a queued job, so this callback leaves m_executingJob alone. On success
        // receivers can fetch services through getSupportedGattServices, and on failure only a log
        // line is written.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            }
            else {
                Logger.getInstance().logDebug(TAG, "onServiceDiscovered received " + status);
            }
        }

        // This is the completion of a GATT_JOB_READ_RSSI job. Clearing m_executingJob first lets
        // ExecutionTask start the next job whatever the status.
        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_RSSI_CHANGED, rssi, status);
            }
            else {
                Logger.getInstance().logDebug(TAG, "onReadRemoteRssi received " + status);
            }
        }

        // This is the completion of a characteristic read job. The listener is looked up by the
        // characteristic UUID only, so one read listener serves every characteristic with that
        // UUID, and it reads the value from the characteristic object passed back.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (m_readListeners.get(characteristic.getUuid()) != null) {
                m_readListeners.get(characteristic.getUuid()).onReadCompleted(characteristic, null, status);
            }
        }

        // This works like a characteristic read, but the listener gets the descriptor and a null
        // characteristic. Descriptor and characteristic listeners share m_readListeners, keyed by
        // UUID.
        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (m_readListeners.get(descriptor.getUuid()) != null) {
                m_readListeners.get(descriptor.getUuid()).onReadCompleted(null, descriptor, status);
            }
        }

        // Notifications are not job completions, so m_executingJob is not touched. Each one goes
        // to the listener that setCharacteristicNotification registered for this UUID and is
        // dropped when none is registered.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            if (m_notificationListeners.get(characteristic.getUuid()) != null) {
                m_notificationListeners.get(characteristic.getUuid()).onNotificationReceived(characteristic);
            }
        }

        // This is the completion of a GATT_JOB_WRITE_CHAR job, and the listener receives the
        // status with a null descriptor argument.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (m_writeListeners.get(characteristic.getUuid()) != null) {
                m_writeListeners.get(characteristic.getUuid()).onWriteCompleted(characteristic, null, status);
            }
        }

        // This is the completion of a GATT_JOB_WRITE_DESC job, including the notification
        // configuration writes queued by setCharacteristicNotification.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (m_writeListeners.get(descriptor.getUuid()) != null) {
                m_writeListeners.get(descriptor.getUuid()).onWriteCompleted(null, descriptor, status);
            }
        }

        // This is the completion of a GATT_JOB_SET_MTU job. On success the negotiated MTU, which
        // can differ from the requested one, is broadcast as EXTRA_VALUE.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            synchronized (m_executingJobLock) {
                m_executingJob = false;
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_MTU_CHANGED, mtu, status);
            }
            else {
                Logger.getInstance().logDebug(TAG, "onMtuChanged received " + status);
            }
        }
    };

    /**
     * This builds an intent with the action only, used for connection and discovery events.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * value carries the RSSI or the MTU and sts carries the GATT status. Both call sites send this
     * only on GATT_SUCCESS.
     */
    private void broadcastUpdate(final String action, int value, int sts) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_STS, sts);
        intent.putExtra(EXTRA_VALUE, value);
        sendBroadcast(intent);
    }


    /**
     * onBind hands this to in-process clients. getService is package-private, so only classes in
     * this package can reach the service through it.
     */
    public class LocalBinder extends Binder {
        GATTUpdateService getService() {
            return GATTUpdateService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        Logger.getInstance().logWarning(TAG, "onUnbind()");
        // close() only asks the link to disconnect. The object is closed and nulled later, in the
        // disconnected branch of onConnectionStateChange.
        close();
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * initialize sets this field, and while it is null both connect methods return false and every
     * operation is refused before queuing.
     */
    private BluetoothAdapter mBluetoothAdapter;

    // Use boolean to prevent multiple job of same execution be run
    private Queue<GATTJob> m_jobQueue  = new ConcurrentLinkedQueue<GATTJob>();
    /**
     * This is true while one GATT operation has been started and its completion callback has not
     * yet arrived. It is read and written only under m_executingJobLock. ExecutionTask sets it,
     * and it is cleared by the completion callbacks, by a job that fails to start, and by
     * disconnect().
     */
    private Boolean m_executingJob = false;
    private final Object m_executingJobLock = new Object();

    /**
     * This is the loop condition of ExecutionTask, and disconnect() clears it to make the thread
     * exit.
     */
    private volatile boolean m_running;
    /**
     * True from the start of an ExecutionTask until it leaves run(). disconnect() waits for it to
     * drop to false.
     */
    private volatile boolean m_executionRunning = false;

    // Variables concerning session
    private BluetoothGatt mBluetoothGatt;
    /**
     * It is volatile because it is written on the GATT callback thread and the caller's thread and
     * read by ExecutionTask.
     */
    private volatile int m_connectionState = STATE_DISCONNECTED;
    /**
     * This holds the address of the last connect target, used to decide whether an existing
     * BluetoothGatt can be reconnected instead of replaced.
     */
    private String mBluetoothDeviceAddress;

    // Concurrent listeners Management
    private Map<UUID, OnNotificationListener> m_notificationListeners = new ConcurrentHashMap<UUID, OnNotificationListener>();
    /**
     * Read and write listeners each live in one map keyed by characteristic or descriptor UUID, so
     * a later registration for the same UUID replaces the earlier one.
     */
    private Map<UUID, OnReadListener> m_readListeners = new ConcurrentHashMap<UUID, OnReadListener>();
    private Map<UUID, OnWriteListener> m_writeListeners = new ConcurrentHashMap<UUID, OnWriteListener>();

    /**
     * This guards mBluetoothGatt. ExecutionTask takes it while holding m_executingJobLock, so any
     * path that needs both locks must take them in that order.
     */
    private Object m_BluetoothGattMutex = new Object();

    /**
     * This only stores the adapter and always returns true. It must be called before connect,
     * since both connect methods refuse a null adapter.
     */
    public boolean initialize(BluetoothAdapter adapter) {
        mBluetoothAdapter = adapter;
        return true;
    }


    /**
     * This returns true when a connection attempt was started, not when the link is up, and the
     * outcome arrives through the broadcasts. An existing BluetoothGatt for the same address is
     * reused via connect(), and the method returns there without starting another ExecutionTask
     * thread.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
                Logger.getInstance().logDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    m_connectionState = STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            }
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address, so that error
        // reaches the caller.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Logger.getInstance().logWarning(TAG, "Device not found.  Unable to connect");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        synchronized (m_BluetoothGattMutex) {
            // A previous BluetoothGatt is released before the field is replaced; any late callback
            // from it is a mismatch and is closed on arrival.
            if (mBluetoothGatt != null) {
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
            }
            mBluetoothGatt = device.connectGatt(this, false, m_gattCallback);
        }
        Logger.getInstance().logDebug(TAG, "Trying to create a new connection.");
        // These are set outside the mutex, after the new BluetoothGatt is stored. STATE_CONNECTING
        // keeps ExecutionTask idle until onConnectionStateChange reports the link.
        mBluetoothDeviceAddress = address;
        m_connectionState = STATE_CONNECTING;

        // Set before the thread starts, so a disconnect() that comes first still stops it.
        m_running = true;
        m_executionRunning = true;
        // Each new connection starts its own ExecutionTask thread, which ends when disconnect()
        // clears m_running.
        Thread executionThread = new Thread(new ExecutionTask());
        executionThread.setName("GATTUpdateService.ExecutionTask");
        executionThread.start();

        return true;
    }

    /**
     * This follows the same flow as connect(String) but takes the device object directly, so no
     * address lookup is needed. The reuse test compares the device's address with
     * mBluetoothDeviceAddress.
     */
    public boolean connect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized or unspecified device.");
            return false;
        }
        // Previously connected device.  Try to reconnect.
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothDeviceAddress != null
                    && device.getAddress().equals(mBluetoothDeviceAddress)
                    && mBluetoothGatt != null) {
                Logger.getInstance().logDebug(TAG, "Trying to use an existing mBluetoothGatt for connection.");
                if (mBluetoothGatt.connect()) {
                    m_connectionState = STATE_CONNECTING;
                    return true;
                } else {
                    return false;
                }
            }
            else {
                Logger.getInstance().logDebug(TAG, "Reuse failed. Try to create a new connection with device.");
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.disconnect();
                    mBluetoothGatt.close();
                }
                mBluetoothGatt = device.connectGatt(this, false, m_gattCallback);
            }
        }
        mBluetoothDeviceAddress = device.getAddress();
        m_connectionState = STATE_CONNECTING;

        // Set before the thread starts, so a disconnect() that comes first still stops it.
        m_running = true;
        m_executionRunning = true;
        Thread executionThread = new Thread(new ExecutionTask());
        executionThread.setName("GATTUpdateService.ExecutionTask");
        executionThread.start();

        return true;
    }

    /**
     * This tears down the session state without closing mBluetoothGatt. Both the disconnected
     * callback and clients call it directly. When the adapter or mBluetoothGatt is null, it only
     * logs and returns.
     */
    public void disconnect() {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                if(mBluetoothAdapter == null) {
                    Logger.getInstance().logWarning(TAG, "disconnect(): BluetoothAdapter not initialized");
                }
                if(mBluetoothGatt == null) {
                    Logger.getInstance().logWarning(TAG, "disconnect(): BluetoothGatt not initialized");
                }
                return;
            }
            Logger.getInstance().logWarning(TAG, "disconnect()");
        }
        // Clearing m_running and then spinning on m_executionRunning waits for ExecutionTask to
        // leave its loop, so no job can be polled or started after the queue is cleared below. If
        // no thread was started, m_executionRunning is already false and the wait ends at once.
        m_running = false;

        while(m_executionRunning) {
            SystemClock.sleep(1);
        }

        // Clear pending job, Prevent to stack queue while disconnected
        clearGATTJobs();
        // A job in flight gets no completion once the link is gone
        synchronized (m_executingJobLock) {
            // Leaving this true would keep ExecutionTask from starting any job of the next
            // connection.
            m_executingJob = false;
        }
        // Clear listeners upon disconnect
        m_notificationListeners.clear();
        m_readListeners.clear();
        m_writeListeners.clear();

        // This runs last, before the disconnected callback nulls mBluetoothGatt, because the
        // refresh needs that object.
        refreshDeviceCache();
    }

    /**
     * This asks the remote device to disconnect and returns, and the BluetoothGatt is closed and
     * nulled only when the disconnected callback arrives. It does nothing when there is no
     * BluetoothGatt.
     */
    public void close() {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothGatt == null) {
                return;
            }
            Logger.getInstance().logWarning(TAG, "close disconnecting BluetoothGatt()");
            mBluetoothGatt.disconnect();
            return;
        }
    }

    /**
     * This is read without locking, and because the field is volatile the latest written state is
     * seen.
     */
    public int getConnectionState() {
        return m_connectionState;
    }


    /**
     * This queues a read and returns at once, and the value goes to the listener registered with
     * registerReadListener for this UUID. Nothing is queued when there is no BluetoothGatt.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_READ_CHAR, characteristic, null, 0);
        addGATTJob(job);
    }


    /**
     * This queues a descriptor read, and the listener keyed by the descriptor UUID gets the
     * result.
     */
    public void readDescriptor(BluetoothGattDescriptor descriptor) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_READ_DESC, null, descriptor, 0);
        addGATTJob(job);
    }

    /**
     * This queues an RSSI read, and the value arrives as ACTION_GATT_RSSI_CHANGED with
     * EXTRA_VALUE.
     */
    public void readRSSI() {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_READ_RSSI, null, null, 0);
        addGATTJob(job);
    }

    /**
     * This queues a write of the value the caller set on the characteristic beforehand, and the
     * log line reads that value.
     */
    public void persistCharacteristic(BluetoothGattCharacteristic characteristic) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        Logger.getInstance().logDebug(TAG, "persistCharacteristic add job write " + characteristic.getUuid().toString() +
                " : " + Converter.byteArrayToHex(characteristic.getValue(), characteristic.getValue().length));
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_WRITE_CHAR, characteristic, null, 0);
        addGATTJob(job);
    }


    /**
     * This queues a write of the descriptor's current value, and setCharacteristicNotification
     * uses it for the client configuration descriptor.
     */
    public void persistDescriptor(BluetoothGattDescriptor descriptor) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return;
            }
        }
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_WRITE_DESC, null, descriptor, 0);
        addGATTJob(job);
    }


    /**
     * This returns whether the job was queued, which with a ConcurrentLinkedQueue is true whenever
     * a BluetoothGatt exists. The negotiated size comes back as ACTION_GATT_MTU_CHANGED. Below
     * Lollipop the job fails to start and is only logged.
     */
    public boolean requestMTUChange(final int mtu) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return false;
            }
        }
        GATTJob job = new GATTJob(GATTJob.GATT_JOB_SET_MTU, null, null, mtu);
        return addGATTJob(job);
    }


    /**
     * This turns on local delivery first and then queues a write of the client configuration
     * descriptor, so the remote device starts or stops sending. The listener is stored or removed
     * only when that descriptor exists, and when it is missing the method still returns true but
     * no listener is registered.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
                                                 OnNotificationListener listener, boolean enabled) {
        boolean ok = false;
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Logger.getInstance().logWarning(TAG, "BluetoothAdapter not initialized");
                return false;
            }

            ok = mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
        }
        if (ok) {
            BluetoothGattDescriptor descriptor =
                    characteristic.getDescriptor(
                            UUID.fromString(GATTAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            if (descriptor != null) {
                if (enabled) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                else {
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                }

                persistDescriptor(descriptor);
                if (enabled) {
                    // The listener is registered right after queuing and before the descriptor
                    // write completes, so a notification that arrives early is still delivered.
                    m_notificationListeners.put(characteristic.getUuid(), listener);
                }
                else {
                    m_notificationListeners.remove(characteristic.getUuid());
                }
            }
        }
        return ok;
    }

    /**
     * A non-null characteristic wins over the descriptor, and passing a null listener removes the
     * entry for that UUID. For example, registerReadListener(null, d, l) stores l under d's UUID.
     */
    public void registerReadListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor,
                                     OnReadListener listener) {

        if (characteristic != null) {
            if (listener != null) {
                m_readListeners.put(characteristic.getUuid(), listener);
            }
            else {
                m_readListeners.remove(characteristic.getUuid());
            }
        }
        else if (descriptor != null) {
            if (listener != null) {
                m_readListeners.put(descriptor.getUuid(), listener);
            }
            else {
                m_readListeners.remove(descriptor.getUuid());
            }
        }
        else {
            Logger.getInstance().logWarning(TAG, "Neither characteristic nor descriptor is provided");
        }
    }

    /**
     * The same rules as registerReadListener apply here, for write completions.
     */
    public void registerWriteListener(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor,
                                      OnWriteListener listener) {

        if (characteristic != null) {
            if (listener != null) {
                m_writeListeners.put(characteristic.getUuid(), listener);
            }
            else {
                m_writeListeners.remove(characteristic.getUuid());
            }
        }
        else if (descriptor != null) {
            if (listener != null) {
                m_writeListeners.put(descriptor.getUuid(), listener);
            }
            else {
                m_writeListeners.remove(descriptor.getUuid());
            }
        }
        else {
            Logger.getInstance().logWarning(TAG, "Neither characteristic nor descriptor is provided");
        }
    }


    /**
     * This returns null when there is no BluetoothGatt, and before onServicesDiscovered the list
     * can be empty.
     */
    public ArrayList<BluetoothGattService> getSupportedGattServices() {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothGatt == null) {
                return null;
            }
            return (ArrayList<BluetoothGattService>) mBluetoothGatt.getServices();
        }
    }

    /**
     * This returns null when not connected or when the device has no service with that UUID.
     */
    public BluetoothGattService getSupportedGattService(UUID serviceUUID) {
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothGatt == null) {
                return null;
            }
            return(mBluetoothGatt.getService(serviceUUID));
        }
    }
    /**
     * The service is looked up under the mutex and its characteristics are read outside it. A null
     * result covers both a missing BluetoothGatt and a missing service.
     */
    public ArrayList<BluetoothGattCharacteristic> getSupportedGattCharacteristics(UUID serviceUUID) {
        BluetoothGattService service;
        synchronized (m_BluetoothGattMutex) {
            if (mBluetoothGatt == null) {
                return null;
            }
            service = mBluetoothGatt.getService(serviceUUID);
        }
        if (service != null) {
            return (ArrayList<BluetoothGattCharacteristic>) service.getCharacteristics();
        }
        return null;
    }

    /**
     * This returns null if there is no BluetoothGatt, if the service is absent, or if the service
     * has no such characteristic.
     */
    public BluetoothGattCharacteristic getSupportedGattCharacteristic(UUID serviceUUID, UUID charUUID) {
        BluetoothGattService service = null;
        synchronized (m_BluetoothGattMutex) {
            if(mBluetoothGatt != null) {
                service = mBluetoothGatt.getService(serviceUUID);
            }
        }
        if (service != null) {
            return service.getCharacteristic(charUUID);
        }
        else {
            return null;
        }
    }

    /**
     * Jobs are added only here and taken only by ExecutionTask, and adding never blocks.
     */
    private boolean addGATTJob(GATTJob job) {
        return m_jobQueue.add(job);
    }

    /**
     * This drops jobs not yet started. A job already in flight is handled by clearing
     * m_executingJob in disconnect().
     */
    private void clearGATTJobs() {
        m_jobQueue.clear();
    }


    /**
     * This worker starts queued GATT operations one at a time, because Android's BluetoothGatt
     * accepts a new operation only after the previous one completes.
     */
    private class ExecutionTask implements Runnable {

        @Override
        public void run() {

            // The loop polls without sleeping, and each pass starts at most one job, only when
            // connected, idle and the queue is non-empty. For example, with a descriptor write and
            // a characteristic read queued, the write starts and sets m_executingJob. Passes then
            // skip until onDescriptorWrite clears it, and the next pass starts the read.
            while(m_running) {
                if(m_connectionState == STATE_CONNECTED)
                {
                    synchronized (m_executingJobLock)
                    {
                        if(!m_executingJob) {
                            if(!m_jobQueue.isEmpty() && mBluetoothGatt != null) {
                                // Only one GATT operation can be executed at the same time.
                                m_executingJob = true;
                                GATTJob job = m_jobQueue.poll();
                                boolean retStatus = true;
                                // mBluetoothGatt is used under its mutex so it cannot be closed or
                                // replaced mid-call.
                                synchronized (m_BluetoothGattMutex) {
                                    // Each case returns whether Android accepted the request, and
                                    // the result itself comes through the matching callback.
                                    switch (job.getType()) {
                                        case GATTJob.GATT_JOB_READ_CHAR:
                                            retStatus = mBluetoothGatt.readCharacteristic(job.getCharacteristic());
                                            break;
                                        case GATTJob.GATT_JOB_WRITE_CHAR:
                                            retStatus = mBluetoothGatt.writeCharacteristic(job.getCharacteristic());
                                            break;
                                        case GATTJob.GATT_JOB_READ_DESC:
                                            retStatus = mBluetoothGatt.readDescriptor(job.getDescriptor());
                                            break;
                                        case GATTJob.GATT_JOB_WRITE_DESC:
                                            retStatus = mBluetoothGatt.writeDescriptor(job.getDescriptor());
                                            break;
                                        case GATTJob.GATT_JOB_READ_RSSI:
                                            retStatus = mBluetoothGatt.readRemoteRssi();
                                            break;
                                        case GATTJob.GATT_JOB_SET_MTU:
                                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                                retStatus = mBluetoothGatt.requestMtu(job.getParameter());
                                            } else {
                                                retStatus = false;
                                            }
                                            break;
                                        default:
                                            retStatus = false;
                                            break;
                                    }
                                }
                                // A request that was not accepted gets no callback, so the flag is
                                // cleared here or the queue would stall. The job is dropped, not
                                // retried.
                                if (!retStatus) {
                                    m_executingJob = false;
                                    Logger.getInstance().logWarning(TAG, "Could not start job " + job.getTypeString());
                                }
                            }
                        }
                    }
                }
            }
            // This tells disconnect(), which is spinning on this flag, that no more jobs will be
            // started.
            m_executionRunning = false;
        }
    }
}
