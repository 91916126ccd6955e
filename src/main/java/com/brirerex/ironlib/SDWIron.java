/*
 * Wraps one iron's BLE link. connect() asks BLEManager for a GATT client, and that client reports
 * link changes back through onClientStateChanged(). On STATE_CONNECTED the characteristic objects
 * are built over the current client and, when autoUpdate is set, a polling thread starts: it does
 * a full read first, then periodic reads, alarm and error change events to the listener, and a
 * recurring write. The running flag and the updateThread field are shared by the callback,
 * disconnect() and that thread, and clearing either ends the loop after its current pass.
 */
package com.brirerex.ironlib;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ble.client.GATTUpdateService;
import com.brirerex.ble.client.OnClientStateListener;
import com.brirerex.ironlib.Tracer.TraceType;

import java.util.Calendar;

public class SDWIron implements OnClientStateListener {
    /**
     * Set only by the constructors; connect() returns NULL_PARAMETER while it is null, and
     * disconnect() calls it directly.
     */
    private BLEManager bleManager = null;
    /**
     * Non-null only with the mac-address constructor, and its presence picks which branch of
     * connect() runs.
     */
    private String macAddress;
    /**
     * With the mac-address constructor this stays null until connect() builds it from the new
     * client, and getMacAddress() and getDeviceName() dereference it, so they need that first.
     */
    private SDWDevice device;
    private GATTClient gattClient;
    /**
     * Follows connect(), disconnect() and client callbacks rather than the live link; connect()
     * uses it to refuse a second mac-address connection, and onClientStateChanged() uses it to
     * drop repeated states.
     */
    private GATTClient.ConnectionState connectionState = GATTClient.ConnectionState.STATE_DISCONNECTED;
    private boolean autoUpdate = false;

    /**
     * Every characteristic field is null until initCharacteristics() runs on a STATE_CONNECTED
     * callback, and each later connection replaces all of them with objects bound to the client of
     * that moment.
     */
    private CharacDeviceInformations deviceInformations;
    private CharacMachineStatus machineStatus;
    private CharacCounters counters;
    private CharacMachineWorkingTime machineWorkingTime;
    private CharacHMIButtonRequest hmiButtonRequest;
    private CharacMachineType machineType;
    private CharacMovements movements;
    private CharacMachineMaintenanceTimes machineMaintenanceTimes;
    private CharacParametersBitsConnected parametersBitsConnected;
    private CharacParametersBitsPaired parametersBitsPaired;
    private CharacParametersBitsPaired2 parametersBitsPaired2;
    private CharacMacAddress macAddressCharac;
    private CharacCalibrationTimestamp calibrationTimestamp;
    private CharacMachineName machineName;

    private OnCharacteristicListener characteristicListener;

    /**
     * Volatile because the polling thread compares itself with this field on every pass, while the
     * callback and disconnect() reset it from other threads.
     */
    private volatile Thread updateThread = null;
    private volatile boolean running = false;
    /**
     * Counts loop passes down to the next write of the connected-parameters characteristic; it is
     * reset to 10, so the write happens once every 10 passes.
     */
    private int connectionCheckCountdown = 0;

    /**
     * Creates an iron from an already discovered device.
     * @param bleManager
     * @param device
     * @param autoUpdate starts the update thread once connected
     */

    public SDWIron(BLEManager bleManager,
                   SDWDevice device,
                   boolean autoUpdate) {
        this.bleManager = bleManager;
        this.device = device;
        this.autoUpdate = autoUpdate;
    }

    /***
     * A constructor that searches the device by its mac address
     * @param bleManager
     * @param macAddress the mac address of the iron
     * @param autoUpdate
     */
    public SDWIron(BLEManager bleManager,
                   String macAddress,
                   boolean autoUpdate) {
        this.bleManager = bleManager;
        this.macAddress = macAddress;
        this.autoUpdate = autoUpdate;
    }

    /***
     * Return The MacAddress
     * @return
     */
    public String getMacAddress()
    {
       // Reads the address from the wrapped BluetoothDevice, not from the macAddress field, so it
       // works for either constructor once device is set.
       return (device.getDevice().getAddress());
    }

    /***
     * Return Device Name
     * @return
     */
    public String getDeviceName()
    {
      return (device.getDevice().getName());
    }

    public SDWDevice getDevice(){
        return device;
    }

    /**
     * Each object gets a service UUID and a characteristic UUID; the first pair sits in the
     * standard Device Information service, the rest are spread over three custom services. They
     * capture gattClient as it is now, so this must run only after connect() has set it.
     */
    private void initCharacteristics(){
        this.deviceInformations = new CharacDeviceInformations(gattClient,
                "0000180a-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb");
        this.machineStatus = new CharacMachineStatus(gattClient,
                "419C0001-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0004-1E89-11E6-B6BA-3E1D05DEFE78");
        this.counters = new CharacCounters(gattClient,
                "419C0001-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0005-1E89-11E6-B6BA-3E1D05DEFE78");
        this.machineWorkingTime = new CharacMachineWorkingTime(gattClient,
                "419C0001-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0006-1E89-11E6-B6BA-3E1D05DEFE78");
        this.hmiButtonRequest = new CharacHMIButtonRequest(gattClient,
                "419C0001-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0007-1E89-11E6-B6BA-3E1D05DEFE78");
        this.machineType = new CharacMachineType(gattClient,
                "419C0001-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0008-1E89-11E6-B6BA-3E1D05DEFE78");
        this.movements = new CharacMovements(gattClient,
                "419C0002-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0009-1E89-11E6-B6BA-3E1D05DEFE78");
        this.machineMaintenanceTimes = new CharacMachineMaintenanceTimes(gattClient,
                "419C0002-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C000A-1E89-11E6-B6BA-3E1D05DEFE78");
        this.parametersBitsConnected = new CharacParametersBitsConnected(gattClient,
                "419C0002-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C000C-1E89-11E6-B6BA-3E1D05DEFE78");
        this.parametersBitsPaired = new CharacParametersBitsPaired(gattClient,
                "419C0002-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C000D-1E89-11E6-B6BA-3E1D05DEFE78");
        this.macAddressCharac = new CharacMacAddress(gattClient,
                "419C0003-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C000F-1E89-11E6-B6BA-3E1D05DEFE78");
        this.calibrationTimestamp = new CharacCalibrationTimestamp(gattClient,
                "419C0003-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0010-1E89-11E6-B6BA-3E1D05DEFE78");
        this.parametersBitsPaired2 = new CharacParametersBitsPaired2(gattClient,
                "419C0003-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0011-1E89-11E6-B6BA-3E1D05DEFE78");
        this.machineName = new CharacMachineName(gattClient,
                "419C0003-1E89-11E6-B6BA-3E1D05DEFE78",
                "419C0012-1E89-11E6-B6BA-3E1D05DEFE78");
    }

    /**
     * Uses non-short-circuit & so every operand is evaluated, with the same result as &&. Because
     * initCharacteristics() sets all fourteen fields together and nothing clears them, this
     * becomes true on the first connection and stays true after a disconnect.
     */
    public boolean isInitialized(){
        return (deviceInformations != null &
                machineStatus != null &
                counters != null &
                machineWorkingTime != null &
                hmiButtonRequest != null &
                machineType != null &
                movements != null &
                machineMaintenanceTimes != null &
                parametersBitsConnected != null &
                parametersBitsPaired != null &
                parametersBitsPaired2 != null &
                macAddressCharac != null &
                calibrationTimestamp != null &
                machineName != null);
    }

    /**
     * An iron built from a mac address connects by that address each time; one built from a
     * device connects to that device. SUCCESS only means a client was created; the link itself is
     * reported later through onClientStateChanged().
     */
    public ErrorType connect(boolean forceRefreshServicesAtDiscoverServiceForDFU){
        Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.connect(): enter method()");

        // This branch sets connectionState to STATE_CONNECTING, which only disconnect() or a
        // STATE_DISCONNECTED callback ends, so a call while the client is up returns NULL_PARAMETER.
        if ((macAddress != null) && (connectionState == GATTClient.ConnectionState.STATE_DISCONNECTED)) {
            if(bleManager == null ){
                Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.connect(): BLE manager or device null");
                return ErrorType.NULL_PARAMETER;
            }
            // A null client here means BLEManager could not resolve the address, which is reported
            // as NO_DEVICE rather than NULL_PARAMETER.
            gattClient = bleManager.createClientForDevice(macAddress, this);
            if (gattClient == null)
            {
                Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.connect(): Could not find the device to connect with mac address : " + macAddress);
                return ErrorType.NO_DEVICE;
            }
            // The DFU refresh flag is applied only in this branch; the device branch below ignores
            // it.
            if (forceRefreshServicesAtDiscoverServiceForDFU == true)gattClient.forceRefreshServicesAtDiscoverServiceForDFU();
            // Rebuilds device from the client's BluetoothDevice with RSSI 0 and no scan data, so
            // the address and name getters work for an iron made from a mac address.
            device = new SDWDevice(gattClient.getDevice(), 0 ,null);
            connectionState = GATTClient.ConnectionState.STATE_CONNECTING;
            return ErrorType.SUCCESS;
        }
        else if ((macAddress == null) && (device != null)) {
            if(bleManager == null){
                Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.connect(): BLE manager or device null");
                return ErrorType.NULL_PARAMETER;
            }
            if (device.getDevice() == null)
            {
                Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.connect(): BLE device is null");
                return ErrorType.NO_DEVICE;
            }
            gattClient = bleManager.createClientForDevice(device.getDevice(), this);
            return ErrorType.SUCCESS;
        }
        // Reached when a mac address is set but connectionState is not STATE_DISCONNECTED, or when
        // neither a mac address nor a device is available.
        return ErrorType.NULL_PARAMETER;

    }

    public ErrorType connect(){
        return (connect(false));
    }

    /**
     * Ends the polling loop first, then writes the disconnection request while the client can
     * still send it, and only then removes and stops the client.
     */
    public ErrorType disconnect(){
        Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.disconnect(): enter method()");
        if(gattClient == null ){
            Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.disconnect(): null client can not be disconnected");
            return ErrorType.NULL_PARAMETER;
        }

        // The polling thread is not joined; it may finish its current pass, including reads,
        // before it sees these values and returns.
        running = false;
        updateThread = null;
        // Null when no connection has ever reached STATE_CONNECTED, in which case no disconnection
        // request is written.
        if (parametersBitsConnected != null) {
            if (!parametersBitsConnected.setParametersBitsConnected(CharacParametersBitsConnected.ParameterBitsConnectedMask.DISCONNECTION_REQUEST)) {
                Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.disconnect(): Could not write disconnection flag");
            }else {
                Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.disconnect(): Disconnection flag written");
            }
        }

        bleManager.removeClientForDevice(gattClient);
        gattClient.stop();
        // The stopped client reports nothing more, so a later connect() starts from here.
        connectionState = GATTClient.ConnectionState.STATE_DISCONNECTED;
        return ErrorType.SUCCESS;
    }

    /***
     *  Pair a device and check if the pair is done with the read of the device name.
     * @return
     */
    public boolean pairDevice()  {
        try {
            Tracer.getInstance().addLog(TraceType.DEBUG, "SDWIron.pairDevice(): enter method");
            // Checked first because getMachineName() returns null before the characteristics
            // exist.
            if (!isInitialized())
            {
                Tracer.getInstance().addLog(TraceType.ERROR, "Iron is not initialized");
                return (false);
            }
            // Tries a machine name read up to 10 times, 1 second apart, so about 10 seconds at
            // most. Because running is set only on STATE_CONNECTED and cleared on disconnect, this
            // returns false at once when the link is not up, and stops early if it drops.
            for(int i=0;i<10 &&running;i++){
                if (getMachineName().readFromMachine()) return true;
                Thread.sleep(1000);
            }
            return false;
        }
        catch (Exception e){
            Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.pairDevice(): ERROR " + e.toString());
            // Restores the interrupt status, which catching InterruptedException clears, so the
            // calling thread can still see it.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return false;
        }

    }


    public void forceRefreshServicesAtDisconnection(boolean forceRefresh){
    if (gattClient != null)
        gattClient.forceRefreshServicesAtDisconnection(forceRefresh);
    }

    /**
     * Calls the current client directly, so it needs connect() to have created one.
     */
    public void forceRefreshServicesAtDiscoverServiceForDFU(){
        gattClient.forceRefreshServicesAtDiscoverServiceForDFU();
    }

    /**
     * The listener is called from the polling thread for alarm and error changes, and from
     * onClientStateChanged() for link changes.
     */
    public void setCharacteristicListener(OnCharacteristicListener characteristicListener){
        this.characteristicListener = characteristicListener;
    }

    public CharacMachineStatus getMachineStatus(){
        return machineStatus;
    }

    public CharacCounters getCounters(){
        return counters;
    }

    public CharacMachineWorkingTime getMachineWorkingTime(){
        return machineWorkingTime;
    }

    public CharacHMIButtonRequest getHMIButtonRequest(){
        return hmiButtonRequest;
    }

    public CharacMachineType getMachineType(){
        return machineType;
    }

    public CharacParametersBitsConnected getParametersBitsConnected(){
        return parametersBitsConnected;
    }

    public CharacParametersBitsPaired getParametersBitsPaired(){
        return parametersBitsPaired;
    }

    public CharacParametersBitsPaired2 getParametersBitsPaired2(){
        return parametersBitsPaired2;
    }

    public CharacMovements getMovements(){
        return movements;
    }

    public CharacMachineMaintenanceTimes getMachineMaintenanceTimes(){
        return machineMaintenanceTimes;
    }

    public CharacMacAddress getMacAddressCharac(){
        return macAddressCharac;
    }

    public CharacCalibrationTimestamp getCalibrationTimestamp(){
        return calibrationTimestamp;
    }

    public CharacMachineName getMachineName(){
        return machineName;
    }

    public CharacDeviceInformations getDeviceInformations() {return deviceInformations;}

    /**
     * Asks the GATT service for its live state instead of using connectionState, which only
     * follows callbacks, connect() and disconnect().
     */
    public boolean isConnected(){
        if(gattClient == null)return false;
        if(gattClient.getGATTUpdateService() == null)return false;
        if(gattClient.getGATTUpdateService().getConnectionState() == GATTUpdateService.STATE_CONNECTED)return true;
        return false;
    }

    @Override
    public void onClientStateChanged(GATTClient.ConnectionState state, int error) {
        if(connectionState != state) {
            if (state == GATTClient.ConnectionState.STATE_CONNECTED) {
                Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.onClientStateChanged(): STATE_CONNECTED");
                if(gattClient != null){

                    // Creates fresh objects on every connection, so references taken earlier
                    // through the getters stay bound to the older client.
                    initCharacteristics();

                    // Set before the thread starts because the loop condition reads it; the thread
                    // also sleeps 2 seconds before its first check.
                    running = true;
                    // Stops a second thread from starting while one is registered; since every
                    // disconnect clears updateThread, a reconnect starts a new thread.
                    if (updateThread == null && autoUpdate) {
                        // Assigned before start() so that the new thread's identity check against
                        // updateThread already passes on its first pass.
                        updateThread = new Thread(new UpdateRunnable());
                        updateThread.setName("SDWIron.ThreadUpdate");
                        updateThread.start();
                    }
                    if (characteristicListener != null)characteristicListener.onConnectChanged(state);
                }

            } else if (state == GATTClient.ConnectionState.STATE_DISCONNECTED) {
                Tracer.getInstance().addLog(TraceType.DEBUG,"SDWIron.onClientStateChanged(): STATE_DISCONNECTED");
                if(gattClient != null) {
                    running = false;
                    // The old thread is not joined. It ends by itself once it sees running false,
                    // or another thread in updateThread, after its current pass.
                    updateThread = null;

                    gattClient.stop();

                    if (characteristicListener != null)characteristicListener.onConnectChanged(state);
                }
                else Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.onClientStateChanged(): STATE_DISCONNECTED but null client");
            }
            // Recorded after the handling above, including when the client was null and nothing
            // else was done.
            connectionState = state;
        }
    }

    @Override
    public void onMTUChanged(boolean success, int mtuSize) {

    }

    /**
     * Runs until running is false or updateThread holds another thread. Each pass sleeps 100 ms on
     * top of the time its reads take.
     */
    private class UpdateRunnable implements Runnable {
        @Override
        public void run() {
            long now;
            Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : thread read started()");

            // Waits 2 seconds after the link comes up before the first read; an interruption here
            // is logged and the thread carries on.
            try {Thread.sleep(2000);}catch(Exception e){Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.ThreadUpdate():first sleep" + e.toString());}


            // Starting at 0 makes the first pass write at once: 0 becomes -1, the write runs, and
            // the count resets to 10.
            connectionCheckCountdown = 0;
            // Stays true, and every pass retries the full read, until all ten reads in
            // readAllCharacteristics() succeed in one pass.
            boolean first = true;
            // Both start at 0, so a non-zero register seen on the first pass already fires a
            // change event.
            short lastAlarm = 0;
            short lastError = 0;
            while(running && updateThread == Thread.currentThread()) {
                try{
                    // Milliseconds since the epoch, compared with each characteristic's
                    // getLastReadUpdate(); for example, counters last read at t are read again on
                    // the first pass after t + 10000.
                    now = Calendar.getInstance().getTime().getTime();

                    //UPDATE AUTOMATIC TASK
                    if(first){
                         if(readAllCharacteristics())first = false;
                    } else {
                        //update machine state
                        machineStatus.readFromMachine();

                        //Update counters, only every 10 seconds
                        if (now - counters.getLastReadUpdate() > 10000) {
                            counters.readFromMachine();
                        }

                        //Update Working Time, only every 10 seconds
                        if (now - machineWorkingTime.getLastReadUpdate() > 10000) {
                            machineWorkingTime.readFromMachine();
                        }

                        //Update Machine Type, only every 60 seconds
                        if (now - machineType.getLastReadUpdate() > 60000) {
                            machineType.readFromMachine();
                        }

                        //Update movements
                        movements.readFromMachine();

                        //Update Maintenance, only every 60 seconds
                        if (now - machineMaintenanceTimes.getLastReadUpdate() > 60000) {
                            machineMaintenanceTimes.readFromMachine();
                        }

                        //Update Calibration Timestamp, only every 60 seconds
                        if (now - calibrationTimestamp.getLastReadUpdate() > 60000) {
                            calibrationTimestamp.readFromMachine();
                        }

                        //Update Machine Name, only every 60 seconds
                        if (now - machineName.getLastReadUpdate() > 60000) {
                            machineName.readFromMachine();
                        }
                    }

                    //Trigger event if alarm and error changed
                    if(characteristicListener != null){
                        // Compared before lastAlarm and lastError are updated below, and also
                        // during the full-read phase, so values left from a failed read can fire
                        // events too.
                        if(lastAlarm != machineStatus.getAlarmRegister()){
                            characteristicListener.onCharacteristicAlarmChanged();
                        }
                        if(lastError != machineStatus.getErrorRegister()){
                            characteristicListener.onCharacteristicErrorChanged();
                        }
                    }
                    lastAlarm = machineStatus.getAlarmRegister();
                    lastError = machineStatus.getErrorRegister();


                    //CHECK CONNECTION
                    connectionCheckCountdown--;
                    if(connectionCheckCountdown <=0)
                    {
                        // Writes zero to the connected-parameters characteristic; the result is
                        // not checked, and the next write comes 10 passes later.
                        parametersBitsConnected.setParametersBitsConnected((short)0x00);
                        connectionCheckCountdown = 10;
                    }
                    // An InterruptedException from this sleep is caught below and the loop goes
                    // on, so interrupting the thread does not stop it; only running or
                    // updateThread does.
                    Thread.sleep(100);
                }
                catch(Exception e) {
                    // Any exception, including one from a null characteristic, is logged and the
                    // loop tries the next pass.
                    Tracer.getInstance().addLog(TraceType.ERROR,"SDWIron.ThreadUpdate():"  + e.toString());
                }
            }
        }
    }

    /**
     * Reads ten characteristics in a fixed order and stops at the first failure, so true means all
     * ten succeeded in this call. The HMI button request and the three parameter-bits
     * characteristics are not read here.
     */
    private boolean readAllCharacteristics(){
        //Read all
        boolean valid = true;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 1");
        valid &= machineStatus.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 2");
        valid &= counters.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 3");
        valid &= machineWorkingTime.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 4");
        valid &= machineType.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 5");
        valid &= movements.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 6");
        valid &= machineMaintenanceTimes.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 7");
        valid &= macAddressCharac.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 8");
        valid &= calibrationTimestamp.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 9");
        valid &= machineName.readFromMachine();
        if (!valid) return false;
        Tracer.getInstance().addLog(TraceType.DEBUG,"TEST CON : read 10");
        valid &= deviceInformations.readFromMachine();
        if (!valid) return false;
        return valid;

    }
}
