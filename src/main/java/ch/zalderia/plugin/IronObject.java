/*
 * Connects a hybrid app's plugin to one BLE steam iron through a single shared instance. It scans
 * for nearby irons and either sends the found list to the bridge or auto-connects to one MAC
 * address. A connection watchdog restarts the attempt after a timeout and gives up after a set
 * number of restarts. Getters read iron characteristics, setters send button presses or parameter
 * bits, and JSON snapshots gather both. The path is startScanner, then timerIHM ticks, then
 * tryToConnectToDevice, then timerConnectDevice, and finally onConnectChanged, which hands
 * getDeviceData to the bridge; these steps share m_iron, tryingToConnectDevice, BLESCANNER_RUNNING
 * and connectTentative. setCurrentActivity and setCurrentBridge must be called before
 * startScanner, because scanning uses both without null checks.
 */
package ch.zalderia.plugin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.brirerex.ble.BLEManager;
import com.brirerex.ble.client.GATTClient;
import com.brirerex.ironlib.CharacMachineStatus;
import com.brirerex.ironlib.CharacMachineStatus.ConfigurationInfoRegisterMask;
import com.brirerex.ironlib.CharacMachineStatus.HMILedsMask;
import com.brirerex.ironlib.CharacMachineStatus.PeriferalStatesMask;
import com.brirerex.ironlib.CharacMachineStatus.StateMachine;
import com.brirerex.ironlib.CharacMachineType.MachineTypeEnum;
import com.brirerex.ironlib.CharacParametersBitsPaired.ParameterBitsPairedMask;
import com.brirerex.ironlib.ErrorType;
import com.brirerex.ironlib.OnCharacteristicListener;
import com.brirerex.ironlib.SDWDevice;
import com.brirerex.ironlib.SDWIron;
import com.brirerex.ironlib.SDWIronScanner;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the iron's characteristic listener in tryToConnectToDevice, so connection
 * changes of the iron it creates come back to onConnectChanged.
 */
public class IronObject implements OnCharacteristicListener {

    //Attributes
    private String TAG = "CordovaActivity";

    /**
     * Created on the first getInstance call; every caller then shares this one iron, scanner,
     * device list and set of flags.
     */
    private static IronObject instance = null;

    /**
     * The iron being connected or already connected, or null when there is none. It is set only in
     * tryToConnectToDevice and cleared on disconnect, timeout or restart, so most getters test it
     * and return a fallback value.
     */
    private SDWIron m_iron = null;
    /**
     * Created once, lazily, in startBLEScanner from currentActivity, then stopped and restarted
     * rather than rebuilt.
     */
    private SDWIronScanner m_ironScanner;

    /**
     * Address of the device whose connect call returned success. It is sent as deviceUUID, stays
     * empty until a connect succeeds and becomes null after a disconnect event.
     */
    private String UUID = "";

    /**
     * Local copy of the scanner's device list, kept in step by timerIHM; new devices are appended
     * in the order first seen.
     */
    private ArrayList<SDWDevice> m_lDeviceItems = new ArrayList<>();
    private ArrayAdapter<SDWDevice> m_devicesArrayAdapter;

    /**
     * Receives scanner state, device lists, connection changes and the final connect failure; it
     * is called without null checks.
     */
    private ZalderiaPlugin bridge;
    private Activity currentActivity;

    /**
     * Used by tryToConnectToDevice to show messages about missing devices or connect failures.
     */
    private ironCallBackInterface callback;

    private IronObject() { }

    public void setCallBack(ironCallBackInterface callback){
        this.callback = callback;
    }

    /**
     * The method itself is synchronized, so concurrent first calls all get the same object.
     */
    public static synchronized IronObject getInstance() {
        if (instance == null) {
            synchronized (IronObject.class) {
                if (instance == null) {
                    instance = new IronObject();
                }
            }
        }

        return instance;
    }

    /**
     * Does nothing; scanning does not restart after a pause until startScanner is called again.
     */
    public void onResume() {

    }

    public void onPause() {
        // Only the list tick is cancelled here. The scan is stopped and its flag cleared, so a
        // startScanner after resume starts it again; the bridge state is left as it is.
        timerHandler.removeCallbacks(timerIHM);
        if (m_ironScanner != null) {
            m_ironScanner.stop();
        }
        BLESCANNER_RUNNING = false;
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BLE Functions
    ////////////////////////////////////////////////////////////////////////////////////////////////

    //isIronConnected
    public Boolean isIronConnected() {
        // Also needs the status characteristic, so an iron that is linked but whose status is not
        // available yet reports false.
        if (m_iron != null && m_iron.getMachineStatus()!= null) {
            return m_iron.isConnected();
        } else return false;
    }

    //Machine Name
    public String getMachineName() {
        if (m_iron != null && m_iron.getMachineName() != null) {
            try {
                // Refreshes the cached name from the iron before returning it; a failed read is
                // caught below and gives the same empty string as having no iron.
                m_iron.getMachineName().readFromMachine();
                return m_iron.getMachineName().getMachineName();
            }
            catch (Exception ex) {
                return "";
            }
        }
        else return "";
    }

    //Machine Status
    //0 => INIT
    //1 => STANDBY
    //2 => PREHEAT
    //3 => READY
    public short getMachineStatus() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Reads first so the cached status is fresh; -1 means no iron and lies outside the
            // 0..3 range listed above.
            m_iron.getMachineStatus().readFromMachine();
            return m_iron.getMachineStatus().getMachineStatus();
        }
        else return -1;
    }

    //Machine Status Name
    //0 => INIT
    //1 => STANDBY
    //2 => PREHEAT
    //3 => READY
    public String getMachineStatusName() {
        short machineStatus = -1;
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Uses the cached status without reading, so the name reflects the last read, such as
            // the one getMachineStatus makes just before this in getDeviceData. An unknown value
            // or no iron gives "n/a".
            machineStatus = m_iron.getMachineStatus().getMachineStatus();
            if (machineStatus == StateMachine.INIT) return "INIT";
            else if (machineStatus == StateMachine.STANDBY) return "STANDBY";
            else if (machineStatus == StateMachine.PREHEAT) return "PREHEAT";
            else if (machineStatus == StateMachine.READY) return "READY";
        }
        return "n/a";
    }


    //Machine Type
    public int getMachineType() {
        if (m_iron != null && m_iron.getMachineType() != null) {
            try {
                // The read can throw; any exception turns into -1, the same as having no iron.
                m_iron.getMachineType().readFromMachine();
                return m_iron.getMachineType().getMachineType();
            }
            catch (Exception ex) {
                return -1;
            }
        }
        else return -1;
    }

    //Machine Type Name
    //1 - SA
    //2 - SB
    //3 - SC
    public String getMachineTypeName() {
        String machineTypeName = "";

        // No default case: a -1 from a failed read or any other type code leaves the empty string.
        switch (getMachineType()) {
            case MachineTypeEnum.TYPE_A:
                machineTypeName = "SA";
                break;
            case MachineTypeEnum.TYPE_B:
                machineTypeName = "SB";
                break;
            case MachineTypeEnum.TYPE_C:
                machineTypeName = "SC";
                break;
        }

        return machineTypeName;
    }

    //Iron Calibration Timestamp
    public long getCalibrationTimestamp() {
        if (m_iron != null && m_iron.getCalibrationTimestamp() != null) {
            // Returns the cached value without reading from the iron.
            return m_iron.getCalibrationTimestamp().getCalibrationTimestamp();
        }
        else return -1;
    }

    //FirmwareVersion
    public String getFirmwareVersion() {
        if (m_iron != null && m_iron.getDeviceInformations() != null) {
            return m_iron.getDeviceInformations().getFirmwareVersion();
        }
        else return "n/a";
    }

    //Iron MacAddress
    public String getIronMacAddress() {
        if (m_iron != null) {
            // Null when there is no iron; getMacaddressAndTimestamp and getDeviceData put that
            // null into their JSON.
            return m_iron.getMacAddress();
        }
        else return null;
    }

    //MachineFanDirection: 1 = BLOWING, 2 = VACCUM
    public int getMachineFanDirection() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Maps the library enum to 1 or 2; a direction matching neither value gives -1 below,
            // as does a missing iron.
            if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.BLOWING) {
                return 1;
            } else if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.VACCUM) {
                return 2;
            }
        }
        return -1;
    }

    //MachineFanDirectionName: BLOWING or VACCUM
    public String getMachineFanDirectionName() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Same test as getMachineFanDirection, returning names; null when nothing matches.
            if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.BLOWING) {
                return "BLOWING";
            } else if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.VACCUM) {
                return "VACCUM";
            }
        }
        return null;
    }

    //FanState: 1 = BLOWING, 2 = VACCUM
    public int getMachineFanState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Tests the fan direction, not a separate state, so it returns the same value as
            // getMachineFanDirection.
            if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.BLOWING) {
                return 1;
            } else if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.VACCUM) {
                return 2;
            }
        }
        return -1;
    }

    //FanStateName: BLOWING or VACCUM
    public String getMachineFanStateName() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.BLOWING) {
                return "BLOWING";
            } else if (m_iron.getMachineStatus().getFanDirection() == CharacMachineStatus.FanRotationDirection.VACCUM) {
                return "VACCUM";
            }
        }
        return null;
    }


    //Iron Working Time
    public long getMachineWorkingTime() {
        if (m_iron != null && m_iron.getMachineWorkingTime() != null) {
            // Refreshes the working-time characteristic; the steam-start getters further down read
            // the same characteristic again each time.
            m_iron.getMachineWorkingTime().readFromMachine();
            return m_iron.getMachineWorkingTime().getMachineWorkingTime();
        }
        else return -1;
    }

    //Last time the filter was changed
    public long getLastTimeFilterChanged() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            // Reads the maintenance characteristic. The cover and rinse getters below do not read,
            // so they return whatever this read, or a reset method, last fetched.
            m_iron.getMachineMaintenanceTimes().readFromMachine();
            return m_iron.getMachineMaintenanceTimes().getLastTimeFilterChanged();
        }
        else return -1;
    }

    //Last time the protective cover was changed
    public long getLastTimeProtectiveCoverChanged() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            return m_iron.getMachineMaintenanceTimes().getLastTimeProtectiveCoverChanged();
        }
        else return -1;
    }

    //Last rinse time
    public long getLastTimeRinse() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            return m_iron.getMachineMaintenanceTimes().getLastTimeRinse();
        }
        else return -1;
    }

    //Iron Fan Level
    public int getIronFanLevel() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // This read also refreshes the cached status that the flag getters below use without
            // reading.
            m_iron.getMachineStatus().readFromMachine();
            return m_iron.getMachineStatus().getFanLevel();
        } else {
            return -1;
        }
    }

    //Iron Peripheral state
    public int getPeripheralState() {
        if (m_iron != null) {
            if (m_iron.getMachineStatus() != null) {
                // Peripheral bits are tested in a fixed order and the first set bit wins. For
                // example, with both BOILER_HEATING and FAN_TURNING set the result is 1. Code 3 is
                // never returned.
                short peripheralState = m_iron.getMachineStatus().getPeriferalsState();
                if ((peripheralState & PeriferalStatesMask.BOILER_HEATING) == PeriferalStatesMask.BOILER_HEATING) return 1;
                else if ((peripheralState & PeriferalStatesMask.FAN_TURNING) == PeriferalStatesMask.FAN_TURNING) return 2;
                else if ((peripheralState & PeriferalStatesMask.PUMP_ON) == PeriferalStatesMask.PUMP_ON) return 4;
                else if ((peripheralState & PeriferalStatesMask.STEAM_ON) == PeriferalStatesMask.STEAM_ON) return 5;
                else if ((peripheralState & PeriferalStatesMask.TOUCH_SENSOR_ON) == PeriferalStatesMask.TOUCH_SENSOR_ON) return 6;
                else if ((peripheralState & PeriferalStatesMask.SONG_ACTIVATED) == PeriferalStatesMask.SONG_ACTIVATED) return 7;
            }
        }
        return -1;
    }

    //Iron Peripheral state
    public String getPeripheralStateName() {
        if (m_iron != null) {
            if (m_iron.getMachineStatus() != null) {
                short peripheralState = m_iron.getMachineStatus().getPeriferalsState();
                // Same order as getPeripheralState, so both methods name the same winning bit.
                if ((peripheralState & PeriferalStatesMask.BOILER_HEATING) == PeriferalStatesMask.BOILER_HEATING) return "BOILER_HEATING";
                else if ((peripheralState & PeriferalStatesMask.FAN_TURNING) == PeriferalStatesMask.FAN_TURNING) return "FAN_TURNING";
                else if ((peripheralState & PeriferalStatesMask.PUMP_ON) == PeriferalStatesMask.PUMP_ON) return "PUMP_ON";
                else if ((peripheralState & PeriferalStatesMask.STEAM_ON) == PeriferalStatesMask.STEAM_ON) return "STEAM_ON";
                else if ((peripheralState & PeriferalStatesMask.TOUCH_SENSOR_ON) == PeriferalStatesMask.TOUCH_SENSOR_ON) return "TOUCH_SENSOR_ON";
                else if ((peripheralState & PeriferalStatesMask.SONG_ACTIVATED) == PeriferalStatesMask.SONG_ACTIVATED) return "SONG_ACTIVATED";
            }
        }
        return null;
    }

    //Get iron Steam state
    public Boolean getIronSteamState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // True when the STEAM_ON bit of the cached peripheral state is set; false with no
            // iron.
            if ((m_iron.getMachineStatus().getPeriferalsState() & PeriferalStatesMask.STEAM_ON) == PeriferalStatesMask.STEAM_ON) {
                return true;
            }
        }
        return false;
    }

    //Get iron Pulse state
    public Boolean getIronPulseState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // Taken from the HMI LED register: the iron reports pulse mode as its pulse LED being
            // lit.
            if ((m_iron.getMachineStatus().getHmiLedOn() & HMILedsMask.LED_PULSED) == HMILedsMask.LED_PULSED) {
                return true;
            }
        }
        return false;
    }

    //Get Iron Auto steam state
    public Boolean getIronAutoState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            if ((m_iron.getMachineStatus().getHmiLedOn() & HMILedsMask.LED_AUTO) == HMILedsMask.LED_AUTO) {
                return true;
            }
        }
        return false;
    }

    //Get Iron water state
    public Boolean getWaterState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            // True when the no-water LED bit is set, so true means the LED is on.
            if ((m_iron.getMachineStatus().getHmiLedOn() & HMILedsMask.LED_NO_WATER) == HMILedsMask.LED_NO_WATER) {
                return true;
            }
        }
        return false;
    }

    //Get Iron Speed
    public int getIronSpeed() {
        if (m_iron != null && m_iron.getMovements() != null) {
            // Approximate longitudinal speed from the movements characteristic; -1 when there is
            // none.
            return m_iron.getMovements().getSpeedLongitudinalApprox();
        }
        return -1;
    }

    //Get Iron sound state
    public boolean getIronSoundState() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
            return m_iron.getMachineStatus().getSoundEnabled();
        }
        return false;
    }

    //Get Iron Autosteam active/disabled
    public boolean getIronAutoSteamActive() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
                // Tests the auto-steam-active bit of the cached configuration register.
                if ((m_iron.getMachineStatus().getConfigurationInfoRegister() & ConfigurationInfoRegisterMask.AUTO_STEAM_SIDE_FUNCTION_ACTIVE) == ConfigurationInfoRegisterMask.AUTO_STEAM_SIDE_FUNCTION_ACTIVE) {
                    return true;
                }
        }
        return false;
    }
    //Get Iron autosteam side
    public String getIronAutoSteamSide() {
        if (m_iron != null && m_iron.getMachineStatus() != null) {
                // Returns LEFT or RIGHT even when auto steam is not active; getDevicesData checks
                // getIronAutoSteamActive first for that reason.
                if ((m_iron.getMachineStatus().getConfigurationInfoRegister() & ConfigurationInfoRegisterMask.AUTO_STEAM_SIDE_LEFT_CONFIGURED) == ConfigurationInfoRegisterMask.AUTO_STEAM_SIDE_LEFT_CONFIGURED) {
                    return "LEFT";
                } else {
                    return "RIGHT";
                }
            }
        return null;
    }

    public int getTotalMachinePumpTime() {
        if (m_iron != null && m_iron.getCounters() != null) {
            // Each counter getter in this group reads the counters characteristic again, so
            // building getDevicesData makes one read for each counter it sends.
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getTotalMachinePumpTimeMinutes();
        }

        return -1;
    }

    public long getSteamStartFromLeftButton() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getSteamStartFromLeftButton();
        }
        return -1;
    }

    public long getSteamStartFromRightButton() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getSteamStartFromRightButton();
        }
        return -1;
    }

    public int getFanStartSpeed1() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getFanStartSpeed1();
        }
        return -1;
    }

    public int getFanStartSpeed2() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getFanStartSpeed2();
        }
        return -1;
    }

    public int getFanStartSpeed3() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getFanStartSpeed3();
        }
        return -1;
    }

    public int getFanStartSpeed4() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getFanStartSpeed4();
        }
        return -1;
    }

    public int getFanStartBlowingMode() {
        if (m_iron != null && m_iron.getCounters() != null) {
            m_iron.getCounters().readFromMachine();
            return m_iron.getCounters().getFanStartsBlowingMode();
        }
        return -1;
    }

    public long getHorizontalSteamStarts() {
        // Taken from the working-time characteristic, not from the counters one.
        if (m_iron != null && m_iron.getMachineWorkingTime() != null) {
            m_iron.getMachineWorkingTime().readFromMachine();
            return m_iron.getMachineWorkingTime().getHorizontalSteamStarts();
        }
        return -1;
    }

    public long getVerticalSteamStarts() {
        if (m_iron != null && m_iron.getMachineWorkingTime() != null) {
            m_iron.getMachineWorkingTime().readFromMachine();
            return m_iron.getMachineWorkingTime().getVerticalSteamStarts();
        }
        return -1;
    }

    public long getSteamStartInContinuousMode() {
        if (m_iron != null && m_iron.getMachineWorkingTime() != null) {
            m_iron.getMachineWorkingTime().readFromMachine();
            return m_iron.getMachineWorkingTime().getSteamStartInContinuousMode();
        }
        return -1;
    }

    public long getSteamStartWithButtonInAutoMode() {
        if (m_iron != null && m_iron.getMachineWorkingTime() != null) {
            m_iron.getMachineWorkingTime().readFromMachine();
            return m_iron.getMachineWorkingTime().getSteamStartWithButtonInAutoMode();
        }
        return -1;
    }

    ////SET METHODS ///////////////////////////////////////////////////////////////////////

    //set All Button
    private void setIronHMIButton(boolean aihmi_button_left_is_pushed,
                                  boolean aihmi_button_middle_is_pushed,
                                  boolean aihmi_button_right_is_pushed,
                                  boolean aihmi_button_left_is_pushed_swipe,
                                  boolean aihmi_button_middle_is_pushed_swipe,
                                  boolean aihmi_button_right_is_pushed_swipe,
                                  boolean encoder_is_pushed) {
        // Sends all seven flags in one request; each caller below sets exactly one of them to
        // simulate a single press.
        if (m_iron != null && m_iron.getHMIButtonRequest() != null) {
            m_iron.getHMIButtonRequest().setValues(aihmi_button_left_is_pushed, aihmi_button_middle_is_pushed, aihmi_button_right_is_pushed, aihmi_button_left_is_pushed_swipe, aihmi_button_middle_is_pushed_swipe, aihmi_button_right_is_pushed_swipe, encoder_is_pushed);
            // As after a reset, the read refreshes the cached status that the state getters return.
            m_iron.getMachineStatus().readFromMachine();
        }
    }

    //set Pulse
    public void changeIronPulseState() {
        if (m_iron != null && m_iron.getHMIButtonRequest() != null) {
            // Pulse mode is toggled by a press of the right button alone.
            setIronHMIButton(false, false, true, false, false, false, false);
        }
    }

    //set Auto
    public void changeIronAutoState() {
        if (m_iron != null && m_iron.getHMIButtonRequest() != null) {
            // Auto mode is toggled by a press of the middle button alone.
            setIronHMIButton(false, true, false, false, false, false, false);
        }
    }

    //set Fan Direction
    public void changeIronFanDirection() {
        if (m_iron != null && m_iron.getHMIButtonRequest() != null) {
            // Fan direction is toggled by an encoder press alone.
            setIronHMIButton(false, false, false, false, false, false, true);
        }
    }

    public void setIronSteamStateLeft() {
        if (m_iron != null && m_iron.getParametersBitsPaired() != null) {
            // Writes the paired parameter bit without reading back, so the cached configuration
            // stays stale until the next status read.
            m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.AUTO_STEAM_ACTIVE_LEFT);
        }
    }

    public void setIronSteamStateRight() {
        if (m_iron != null && m_iron.getParametersBitsPaired() != null) {
            m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.AUTO_STEAM_ACTIVE_RIGHT);
        }
    }

    public void setIronAutoSteamSide(boolean enable) {
        if (m_iron != null && m_iron.getParametersBitsPaired() != null) {
            if (enable) {
                m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.AUTO_STEAM_SIDE_ENABLE);
            } else {
                m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.AUTO_STEAM_SIDE_DISABLE);
            }
            // Reads back so getIronAutoSteamActive and getIronAutoSteamSide see the new
            // configuration.
            m_iron.getMachineStatus().readFromMachine();
        }
    }

    public void setIronSoundState(boolean enable) {
        if (m_iron != null && m_iron.getParametersBitsPaired() != null) {
            if (enable) {
                // Not read back; getIronSoundState shows the old value until something else reads
                // the status.
                m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.ENABLE_SOUNDS);
            } else {
                m_iron.getParametersBitsPaired().setParametersBitsPaired(ParameterBitsPairedMask.DISABLE_SOUNDS);
            }
        }
    }

    //reset filter value
    public void resetTimeFilter() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            m_iron.getMachineMaintenanceTimes().resetLastTimeFilterChanged();
            // The read-back matters most for the cover and rinse getters, which return the cached
            // value without reading.
            m_iron.getMachineMaintenanceTimes().readFromMachine();
        }
    }

    //reset cover filter value
    public void resetTimeCover() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            m_iron.getMachineMaintenanceTimes().resetLastTimeProtectiveCoverChanged();
            m_iron.getMachineMaintenanceTimes().readFromMachine();
        }
    }

    //reset rinse value
    public void resetTimeRinse() {
        if (m_iron != null && m_iron.getMachineMaintenanceTimes() != null) {
            m_iron.getMachineMaintenanceTimes().resetLastTimeRinse();
            m_iron.getMachineMaintenanceTimes().readFromMachine();
        }
    }

    //increment the fan level
    public void incrementIronFanLevel() {
        if (m_iron != null && m_iron.getHMIButtonRequest() != null) {
            // getIronFanLevel reads the status itself, so it will show the new level.
            m_iron.getHMIButtonRequest().setIncrementFanLevel();
        }
    }

    //disconnect iron
    public void disconnectIron() {
        if (m_iron != null) {
            m_iron.disconnect();
            // The reference is dropped straight after the disconnect, so the disconnect callback
            // takes the branch where no iron is held. A pending connect ends with it, and so does
            // its watchdog.
            m_iron = null;
            tryingToConnectDevice = false;
        }
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void setCurrentBridge(ZalderiaPlugin activity) {
        bridge = activity;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    private Boolean modeAutoConnect = false;
    /**
     * Null in listing mode. In auto-connect mode it is compared case-insensitively with scanned
     * addresses and reused when the watchdog restarts the scan.
     */
    private String macAddressToConnect = "";
    /**
     * Created with the no-argument Handler constructor, so it runs its posts on the looper of the
     * thread that first calls getInstance; timerIHM and the watchdog's one-second re-checks both
     * run here.
     */
    Handler timerHandler = new Handler();

    /**
     * Delay in milliseconds between list ticks and between the watchdog's re-checks after its
     * first check.
     */
    private int scannerTickTimer = 1000; // ms
    /**
     * True from the tick that picks a matching device until the iron connects, disconnects or the
     * watchdog resets it. While true, startScanner returns early and timerIHM starts no second
     * connect.
     */
    private boolean tryingToConnectDevice = false;

    /**
     * True only while the scanner started successfully; timerIHM posts itself again only while
     * this is set, so stopping the scan also ends the tick loop.
     */
    private boolean BLESCANNER_RUNNING = false;

    /**
     * The guards run in this order: already connected, connecting, scanning; any of them makes the
     * call a no-op. An iron that is held but not connected is dropped after its listener is
     * detached.
     */
    public void startScanner(String macAddress) {
        if (m_iron != null && m_iron.isConnected()) {
            Log.d(TAG, "##### IRON ALREADY CONNECTED");
            return;
        }

        if (tryingToConnectDevice) {
            Log.d(TAG, "##### IRON ALREADY TRYING TO CONNECT");
            return;
        }

        if (BLESCANNER_RUNNING) {
            Log.d(TAG, "##### BLESCANNER ALREADY RUNNING");
            return;
        }

        if (m_iron != null) {
            Log.d(TAG, "##################### RELEASE IRON");
            m_iron.setCharacteristicListener(null);
            m_iron = null;
        }

        tryingToConnectDevice = false;

        // Empty input, null or the literal text "null" selects listing mode; any other text
        // selects auto-connect to that address.
        if (macAddress == null || macAddress.isEmpty() || macAddress.equals("null")) {
            modeAutoConnect = false;
            macAddressToConnect = null;
        } else {
            modeAutoConnect = true;
            macAddressToConnect = macAddress;
        }

        // The first tick is posted before the scan starts and runs a second later. If the start
        // fails, the flag stays false and that tick runs once without posting itself again.
        timerHandler.postDelayed(timerIHM, scannerTickTimer);
        startBLEScanner();
    }

    public void startBLEScanner() {
        // A running scan is stopped before start is called again, and the scanner is built on
        // first use.
        if (BLESCANNER_RUNNING && m_ironScanner != null) {
            m_ironScanner.stop();
        }

        if (m_ironScanner == null) {
            m_ironScanner = new SDWIronScanner(currentActivity);
        }

        // The outcome is stored in the flag and also reported to the bridge, so the bridge follows
        // every start attempt.
        if (m_ironScanner.start(true) != ErrorType.SUCCESS) {
            BLESCANNER_RUNNING = false;
            bridge.BLEScannerState(false);
        } else {
            BLESCANNER_RUNNING = true;
            bridge.BLEScannerState(true);
        }
    }

    public void stopScanner() {
        Log.i(TAG, "STOP SCANNER");
        if (m_ironScanner != null) {
            m_ironScanner.stop();
        }
        // Clearing the flag ends the tick loop at its next run, since that run no longer posts
        // itself again.
        BLESCANNER_RUNNING = false;
        bridge.BLEScannerState(false);
    }

    /**
     * Device picked by the latest tick; cleared at the start of every run.
     */
    private SDWDevice tmpDevice;
    /**
     * One tick copies scanner changes into m_lDeviceItems. In listing mode it sends the list to
     * the bridge; in auto-connect mode it looks for the target address and starts one connect. It
     * posts itself again except when it has started a connect or the scan has stopped.
     */
    Runnable timerIHM = new Runnable() {
        @Override
        public void run() {

            Log.d(TAG, "##################### timerIHM");
            tmpDevice = null;

            if (m_ironScanner != null && m_ironScanner.getListChanged()) {
                // The change flag is cleared before the list is copied, so a change during the
                // copy is picked up on the next tick.
                m_ironScanner.resetListChanged();

                if (m_ironScanner.getDevicesList().size() > 0) {
                    for (int index = 0; index < m_ironScanner.getDevicesList().size(); index++) {
                        SDWDevice device = m_ironScanner.getDevicesList().get(index);
                        // contains compares with SDWDevice equality, so a device already in the
                        // list is not added twice.
                        if (!m_lDeviceItems.contains(device)) {
                            m_lDeviceItems.add(device);
                        }
                    }
                }

                // Remove devices no longer reported by the scanner
                for (int ii = 0; ii  < m_lDeviceItems.size(); ii ++) {
                    SDWDevice device = m_lDeviceItems.get(ii);
                    if (!m_ironScanner.getDevicesList().contains(device)) {
                        m_lDeviceItems.remove(device);
                        // Steps back so the element that moved into the freed slot is checked. For
                        // example, in [A, B, C] with B gone, B is removed at index 1, C moves to
                        // index 1, and the index returns to 0 and then to 1 for C.
                        ii--;
                    }
                }
            }

            if (modeAutoConnect != true) {
                // The whole list is sent on every tick while it is non-empty; an empty list sends
                // no update.
                if (m_lDeviceItems.size() > 0) {
                    JSONArray deviceList = new JSONArray();
                    for (int ii = 0; ii < m_lDeviceItems.size(); ii++) {
                        SDWDevice device = m_lDeviceItems.get(ii);
                        JSONObject deviceObj = new JSONObject();
                        try
                        {
                            deviceObj.put("machineName", device.getDevice().getName());
                            deviceObj.put("macAddress", device.getDevice().getAddress());
                            deviceObj.put("rssi", device.getRSSI());
                            deviceObj.put("description", device.toString());
                            deviceList.put(deviceObj);
                       }
                       catch (JSONException e) {e.printStackTrace();}
                    }
                    bridge.updateDeviceList(deviceList);
                }
                if (BLESCANNER_RUNNING) {
                    timerHandler.postDelayed(this, scannerTickTimer);
                }
            } else {
                if (modeAutoConnect == true && macAddressToConnect != null) { //auto connect to Iron
                    if (m_lDeviceItems.size() > 0) {
                        tmpDevice = null;
                        for (int ii = 0; ii < m_lDeviceItems.size(); ii++) {
                            SDWDevice device = m_lDeviceItems.get(ii);
                            // Addresses are compared ignoring case, so "aa:bb:…" matches the same
                            // address written in capitals; only the first match is used.
                            if (device.getDevice().getAddress().equalsIgnoreCase(macAddressToConnect)) {
                                try {
                                    //attendre 1s
                                    Thread.sleep(1000);
                                } catch (Exception ex) {}
                                tmpDevice = device;
                                break; //out of loop
                            }
                        }
                        if (tmpDevice != null) {
                            Log.d(TAG, "device found : " + tmpDevice  + " tryingToConnectDevice: " + tryingToConnectDevice);
                            // A connect is started at most once per attempt. This branch does not
                            // post the tick again, and tryToConnectToDevice stops the scan, so
                            // from here the watchdog takes over.
                            if (tryingToConnectDevice == false) {
                                tryingToConnectDevice = true;
                                tryToConnectToDevice(tmpDevice);
                            } else Log.d(TAG, "trying to connect...");
                        } else {
                            // Target not seen yet: keep ticking while the scan runs.
                            if (BLESCANNER_RUNNING) {
                                timerHandler.postDelayed(this, scannerTickTimer);
                            }
                        }
                    } else {
                        if (BLESCANNER_RUNNING) {
                            timerHandler.postDelayed(this, scannerTickTimer);
                        }
                    }
                }
            }
        }
    };

    //======================================================================================================================================================================
    //
    //======================================================================================================================================================================
    //timeout processus
    Handler timerHandlerTentative = new Handler();
    /**
     * Counts watchdog restarts. It is reset to 0 on connection, when giving up, and when a stale
     * iron is found in tryToConnectToDevice.
     */
    private int connectTentative = 0;
    /**
     * Number of restarts allowed before the bridge is told the connection failed.
     */
    private int maxConnectTentative = 3;
    /**
     * Delay in milliseconds before the watchdog's first check after a connect call.
     */
    private int tentativeTickTimer = 3000; // ms

    /**
     * Watchdog for one connect attempt: first check 3000 ms after the connect call, then every
     * second until 10000 ms have passed. For a connect at t=0 the checks run at 3, 4, …, 11 s, and
     * the one at 11 s is the first with elapsed time over 10000. After three restarts the counter
     * is 3, so the fourth attempt is abandoned at its first check, 3 s in. onPause does not cancel
     * it.
     */
    Runnable timerConnectDevice = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "##################### timerConnectDevice");

            // An initialized iron ends the watchdog; nothing is posted again.
            if (m_iron != null && m_iron.isInitialized() == true) {
                Log.d(TAG, "##################### IRON READY");
                return;
            } else {
                // If the flag was cleared by a connect or disconnect event, the watchdog stops
                // without acting, even when the iron is not initialized yet.
                if (tryingToConnectDevice) {
                    if (connectTentative < maxConnectTentative) {
                        // Current wall-clock time in milliseconds, compared with startTime set by
                        // tryToConnectToDevice.
                        long now = Calendar.getInstance().getTime().getTime();
                        long elapsedTime = now - startTime;
                        if (elapsedTime > 10000) {
                            Log.d(TAG, "##################### ERROR > tentative : " + connectTentative + " / " +  maxConnectTentative);
                             // The iron, the scan and the flags are reset before startScanner.
                             // Otherwise its guards would see a running scan or a connect in
                             // progress and return early. The iron is disconnected so that
                             // its pending connection is released.
                             m_iron.setCharacteristicListener(null);
                            m_iron.disconnect();
                            m_iron = null;
                            m_ironScanner.stop();
                            BLESCANNER_RUNNING = false;
                            tryingToConnectDevice = false;
                            // Counted before the restart so that the next watchdog run sees the
                            // new total.
                            connectTentative = connectTentative + 1;
                            // Restarts in auto-connect mode with the same address; the next
                            // matching tick calls tryToConnectToDevice again, which resets
                            // startTime.
                            startScanner(macAddressToConnect);
                        }
                        else{
                            // Not timed out yet: check again one tick later on the list handler.
                            timerHandler.postDelayed(this, scannerTickTimer);
                        }
                    } else {
                        // Reset so that a later startScanner gets the full number of restarts
                        // again.
                        connectTentative = 0;
                        m_iron.setCharacteristicListener(null);
                        m_iron.disconnect();
                        m_iron = null;
                        m_ironScanner.stop();
                        BLESCANNER_RUNNING = false;
                        tryingToConnectDevice = false;
                        // The bridge is told only after the last allowed attempt fails.
                        bridge.ironFailConnect();
                        Log.d(TAG, "##################### ERROR MAX TENTATIVE EXCEEDED");
                    }
                }
            }
        }
    };


    //======================================================================================================================================================================
    //
    //======================================================================================================================================================================
    private long startTime;

    /**
     * Called only from timerIHM, with tryingToConnectDevice already set. It stops the scan and
     * builds the iron with this object as listener, then connects and starts the watchdog. The
     * watchdog starts even when the connect call fails, so a failed call is retried after the
     * timeout.
     */
    private void tryToConnectToDevice(SDWDevice data) {
        if (data == null) {
            callback.onShowMessage("No selected device");
            return;
        }

        if (m_iron == null) {
            stopScanner();

            m_iron = new SDWIron(BLEManager.getInstance(currentActivity), data, true);
            // The listener is attached before connect so the resulting state change reaches
            // onConnectChanged.
            m_iron.setCharacteristicListener(this);

            if (m_iron.connect() != ErrorType.SUCCESS) {callback.onShowMessage("Failed to connect to the Iron"); }
            else {
                // UUID is set only when the connect call itself succeeds.
                UUID = data.getDevice().getAddress();
            }

            startTime = Calendar.getInstance().getTime().getTime();
            timerHandlerTentative.postDelayed(timerConnectDevice, tentativeTickTimer);

        } else {
            if (m_iron.isConnected()) {
                callback.onShowMessage("A Iron is already connected > " +macAddressToConnect);
            } else {
                // A held iron that is not connected is dropped, every flag and the counter are
                // reset, and scanning restarts with a full retry budget.
                Log.d(TAG, "A Iron is unknown state >" +macAddressToConnect);
                m_iron.setCharacteristicListener(null);
                m_iron = null;
                m_ironScanner.stop();
                BLESCANNER_RUNNING = false;
                tryingToConnectDevice = false;
                connectTentative = 0;
                startScanner(macAddressToConnect);
            }
        }
    }

    public JSONObject getMacaddressAndTimestamp(){
        // Uses cached values only, with no reads; null when there is no iron or no status
        // characteristic.
        if (m_iron != null && m_iron.getMachineStatus()!= null) {
            JSONObject json = new JSONObject();
            try
            {
                json.put("machineTimeStamp",getCalibrationTimestamp());
                json.put("machineMacAddress",getIronMacAddress());

                return json;
            }
            catch (JSONException e) {e.printStackTrace();}
        }
        return null;
    }

    public JSONObject getDevicesData(Context context) {
        // Puts phone build details together with iron data. Many iron getters read from the iron,
        // so one call makes many BLE reads; null without an iron or its status characteristic.
        if (m_iron != null && m_iron.getMachineStatus()!= null) {
            JSONObject json = new JSONObject();
            try
            {
                //FROM ANDROID
                String deviceOSVersion = System.getProperty("os.version");
                String deviceOSVersionIncremental = android.os.Build.VERSION.INCREMENTAL;
                int osSDKVersion = android.os.Build.VERSION.SDK_INT;
                String deviceOSBaseVersion = android.os.Build.VERSION.BASE_OS;

                String deviceTypeName = android.os.Build.DEVICE;
                String deviceModel = android.os.Build.MODEL;
                String deviceProduct = android.os.Build.PRODUCT;
                String manufacturer = android.os.Build.MANUFACTURER;

                json.put("deviceOSVersion", deviceOSVersion);
                json.put("deviceOSBaseVersion", deviceOSBaseVersion);
                json.put("deviceOSVersionIncremental", deviceOSVersionIncremental);
                json.put("deviceOSSDKVersion", osSDKVersion);

                json.put("deviceType", "ANDROID");
                json.put("deviceSystemName", "ANDROID");
                json.put("deviceTypeName", deviceTypeName);
                json.put("deviceModel", deviceModel);
                json.put("deviceProduct", deviceProduct);
                json.put("deviceManufacturer", manufacturer);

                //From IRON
                json.put("machineName", getMachineName());
                json.put("machineTypeName", getMachineTypeName());
                json.put("machineFwVersion", getFirmwareVersion());
                json.put("machineTimeStamp", getCalibrationTimestamp());
                json.put("machineMacAddress", getIronMacAddress());
                //- Data machine
                if (getIronAutoSteamActive()) {
                    json.put("autoSteamSide", getIronAutoSteamSide());
                }
                else {
                    json.put("autoSteamSide", "DISABLED");
                }
                json.put("totalPumpTime", getTotalMachinePumpTime());
                json.put("nbSteamStartLeft", getSteamStartFromLeftButton());
                json.put("nbSteamStartRight", getSteamStartFromRightButton());
                json.put("nbFanStartsSpeed1", getFanStartSpeed1());
                json.put("nbFanStartsSpeed2", getFanStartSpeed2());
                json.put("nbFanStartsSpeed3", getFanStartSpeed3());
                json.put("nbFanStartsSpeed4", getFanStartSpeed4());
                json.put("nbFanStartsBlowing", getFanStartBlowingMode());
                json.put("timeMachineOn", getMachineWorkingTime());
                long nbHorizontalSteamStarts = getHorizontalSteamStarts();
                long nbVerticalSteamStarts = getVerticalSteamStarts();
                long nbSteamStartInContinuousMode = getSteamStartInContinuousMode();

                // Derived as horizontal plus vertical starts minus continuous starts. For example,
                // 120 + 30 − 50 = 100 pulse-mode starts. Without the working-time characteristic
                // all three are −1, giving −1 + −1 − (−1) = −1.
                long nbSteamStartInPulseMode = nbHorizontalSteamStarts + nbVerticalSteamStarts - nbSteamStartInContinuousMode;

                json.put("nbSteamPulseOn", nbSteamStartInPulseMode);
                // The continuous-mode count is what is sent as the pulse-off figure.
                json.put("nbSteamPulseOff", nbSteamStartInContinuousMode);
                json.put("nbHorizontalSteamStarts", nbHorizontalSteamStarts);
                json.put("nbVerticalSteamStarts", nbVerticalSteamStarts);
                json.put("steamStartWithButtonInAutoMode", getSteamStartWithButtonInAutoMode());
                json.put("lastTimeFilterChanged", getLastTimeFilterChanged());
                json.put("lastTimeCoveChanged", getLastTimeProtectiveCoverChanged());
                json.put("lastTimeRinse", getLastTimeRinse());

                return json;
            }
            catch (JSONException e) {e.printStackTrace();}
        }
        return null;
    }

    public JSONObject getDeviceData(){
        // Snapshot sent to the bridge on connection; null without an iron or its status
        // characteristic.
        if (m_iron != null && m_iron.getMachineStatus()!= null) {
            JSONObject json = new JSONObject();
            try
            {
                json.put("machineName", getMachineName());
                json.put("isConnected", isIronConnected());
                json.put("timeMachineOn", getMachineWorkingTime());

                // Called before the cover and rinse getters so that its read refreshes the values
                // they return from cache.
                json.put("lastTimeFilterChanged", getLastTimeFilterChanged());
                json.put("lastTimeCoveChanged", getLastTimeProtectiveCoverChanged());
                json.put("lastTimeRinse", getLastTimeRinse());

                // This read refreshes the status cache that the name, peripheral and LED getters
                // after it use.
                json.put("machineStatus", getMachineStatus());
                json.put("machineStatusName", getMachineStatusName());
                json.put("peripheralState", getPeripheralState());
                json.put("peripheralStateName", getPeripheralStateName());
                json.put("fanLevel", getIronFanLevel());
                json.put("steamState", getIronSteamState());
                json.put("autoState", getIronAutoState());
                json.put("waterState", getWaterState());
                json.put("pulseState", getIronPulseState());

                json.put("machineTypeName", getMachineTypeName());
                json.put("machineFwVersion", getFirmwareVersion());
                json.put("machineTimeStamp", getCalibrationTimestamp());
                json.put("machineMacAddress", getIronMacAddress());

                // Empty before any successful connect call and null after a disconnect event.
                json.put("deviceUUID", UUID);
                json.put("machineFanDirection", getMachineFanDirection());
                json.put("machineFanDirectionName", getMachineFanDirectionName());
                json.put("machineFanState", getMachineFanState());
                json.put("machineFanStateName", getMachineFanStateName());

                return json;
            }
            catch (JSONException e) {e.printStackTrace();}
        }
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void	onConnectChanged(final GATTClient.ConnectionState connectState) {
        // Three cases. A disconnect with no iron held is only logged; that happens after
        // disconnectIron or a watchdog reset has already dropped it. A disconnect with an iron
        // clears the state and tells the bridge. A connect with an iron sends the data snapshot. A
        // connect event with no iron held is ignored.
        if (m_iron == null && connectState == GATTClient.ConnectionState.STATE_DISCONNECTED) {
            Log.v(TAG, "######## STATE_DISCONNECTED : m_iron NOT exist");
        }
        else if (m_iron != null && connectState == GATTClient.ConnectionState.STATE_DISCONNECTED) {
            Log.v(TAG, "######## STATE_DISCONNECTED : m_iron exist, tryingToConnectDevice:" + tryingToConnectDevice);

            // Clearing the flag lets startScanner run again and makes the watchdog stop at its
            // next check.
            tryingToConnectDevice = false;
            m_iron.disconnect();
            m_iron = null;
            UUID = null;
            setConnection(false);
        }
        else if (m_iron != null && connectState == GATTClient.ConnectionState.STATE_CONNECTED) {
            // When connected to GATT.
            Log.v(TAG, "######## STATE_CONNECTED : m_iron exist, tryingToConnectDevice:" + tryingToConnectDevice);
            Log.d(TAG, "##### A Iron is isInitialized >" + m_iron.isInitialized());

            // From here the watchdog stops at its next check even if the iron is not initialized
            // yet, and the retry count starts again from zero.
            tryingToConnectDevice = false;
            connectTentative = 0;
            // Builds getDeviceData at once, reading several characteristics; if the status
            // characteristic is not available yet, the bridge receives null.
            setConnection(true);
        }
    }

    /**
     * Error and alarm notifications are received but ignored.
     */
    @Override
    public void	onCharacteristicErrorChanged() {
    }

    @Override
    public void	onCharacteristicAlarmChanged() {
    }


    /////////////////////////////////////////
    //CALLBACK to activity
    private void setConnection(boolean connect ) {
        if (connect) {
            Log.v(TAG, "######## setConnection : deviceConnected");
            // The snapshot is built here, so the reads it makes happen on the thread that delivers
            // the connect event.
            bridge.deviceConnected(getDeviceData());
        } else {
            bridge.setDeviceDisconnected();
        }
    }
}
