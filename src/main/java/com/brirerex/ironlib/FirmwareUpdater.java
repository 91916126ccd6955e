package com.brirerex.ironlib;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceController;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

/** A class to manage new Firmware download
 *
 * @usage Build The FirmwareUpdater
 * Download the Firmware
 * Register the Listener with setFirmwareUpdaterListener
 * Call onResume
 * Call startUpdate for start the Firmplare update
 *
 */
public class FirmwareUpdater
{
    private FirmwareUpdaterListener listener = null;
    private DfuServiceController dfuController = null;
    private FirmwareUpdaterState state = FirmwareUpdaterState.Waiting;
    private FirmwareUpdaterState previousState = FirmwareUpdaterState.Waiting;
    private int progress = 0;
    private int previousProgress = 0;
    private Context context = null;
    /**
     * Created in the constructor, so the watchdog runs on the constructing thread's Looper.
     */
    private Handler handler;
    /**
     * Runnable used to know if the firmware update is finished
     * We check the state and the progress when this runnable is started
     */
    private Runnable timeoutRunnable = new Runnable()
    {
        // Runs every 20 s. A stall is caught 20 to 40 s after the last change of state or
        // progress, depending on where the change falls between two checks.
        public void run()
        {
            //no change in state or progress since the last check
            if(previousState == state
                    && progress == previousProgress)
            {
                // The state field is not set to Timeout. Timeout is only reported to the listener,
                // after the update is cancelled.
                cancelUpdate();
                if(listener != null)
                {
                    listener.onStateChanged(FirmwareUpdaterState.Timeout);
                    listener.onError("Firmware update timeout");
                }
            }
            else
            {
                previousState = state;
                previousProgress = progress;
                handler.postDelayed(timeoutRunnable, 20 * 1000);
            }
        }
    };
    /**
     * DfuProgressListener on new State of the update
     */
    private final DfuProgressListener progressListener = new DfuProgressListenerAdapter()
    {
        @Override
        public void onDeviceConnecting(String deviceAddress)
        {
            state = FirmwareUpdaterState.DeviceConnecting;
            if(listener != null)
                listener.onStateChanged(state);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress)
        {
            state = FirmwareUpdaterState.StartingDFU;
            if(listener != null)
                listener.onStateChanged(state);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress)
        {
            state = FirmwareUpdaterState.EnablingDFU;
            if(listener != null)
                listener.onStateChanged(state);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress)
        {
            state = FirmwareUpdaterState.FirmwareValidating;
            if(listener != null)
                listener.onStateChanged(state);
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress)
        {
            state = FirmwareUpdaterState.DeviceDisconnecting;
            if(listener != null)
                listener.onStateChanged(state);
        }

        @Override
        public void onDfuCompleted(String deviceAddress)
        {
            state = FirmwareUpdaterState.Success;
            if(listener != null)
                listener.onStateChanged(state);
            // Stop the watchdog first so it cannot report a timeout after success. cancelUpdate
            // also clears the controller so startUpdate can run again.
            handler.removeCallbacks(timeoutRunnable);
            cancelUpdate();

            //cancel notification after 200ms
            new Handler().postDelayed(new Runnable()
            {
                // new Handler() binds to the current thread's Looper, so these callbacks must
                // arrive on a Looper thread.
                public void run()
                {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
            },200);
        }

        @Override
        public void onDfuAborted(String deviceAddress)
        {
            state = FirmwareUpdaterState.Aborted;
            if(listener != null)
                listener.onStateChanged(state);
            // As on success: no timeout after the abort, and startUpdate can run again.
            handler.removeCallbacks(timeoutRunnable);
            cancelUpdate();

            //cancel notification after 200ms
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
            },200);
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal)
        {
            // Every progress event reports Uploading again, so the listener gets repeated
            // Uploading calls.
            state = FirmwareUpdaterState.Uploading;
            if(listener != null)
                listener.onStateChanged(state);
            // Any change in percent keeps the watchdog from timing out.
            progress = percent;
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message)
        {
            // The error goes to onError only. onStateChanged is not called here.
            state = FirmwareUpdaterState.Error;
            cancelUpdate();
            if(listener != null)
                listener.onError(message);

            //cancel notification after 200ms
            new Handler().postDelayed(new Runnable()
            {
                public void run()
                {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notificationId);
                }
            },200);
        }
    };

    //The ID of the notification the DFU service produces
    private int notificationId = DfuBaseService.NOTIFICATION_ID;


    public interface FirmwareUpdaterListener
    {
        /** Called on each State change
         *
         * @param state : Update current state
         */
        void onStateChanged(FirmwareUpdaterState state);

        /** Called on error
         *
         * @param status : Updater error message
         */
        void onError(String status);
    }

    /** Update current state
     *
     */
    public enum FirmwareUpdaterState
    {
        Waiting,            //nothing append
        Init,               //Download and write Firmware
        FirmwareValidating, //Firmware Version Check
        StartingDFU,        //Opening DFU Factory
        DeviceConnecting,   //Connecting Device
        EnablingDFU,        //Erasing and reconnecting Device
        Uploading,          //Writing Firmware
        Success,            //Update Finished
        Aborted,            //Update Aborted
        Timeout,            //no more event, the updater didn't finish properly
        DeviceDisconnecting,//Reconnecting Device
        Error               //Error During Update correct error and do update again
    }

    /** Constructor that set the context used for file acces and listener register
     *
     * @param context : Context
     */
    public FirmwareUpdater(Context context)
    {
        this.context = context;
        handler = new Handler();
    }

    /** Used for set updater listener called when downlader state is updated
     *
     * @param listener : Downloader state listener
     */
    public void setFirmwareUpdaterListener(FirmwareUpdaterListener listener)
    {
        this.listener = listener;
    }

    /** Get the current percentage of download
     *
     * @return the last reported progress percentage
     */
    public int getProgress()
    {
        return progress;
    }

    /** Register The listener on start
     *
     */
    public void onResume()
    {
        // Progress events are received only between onResume and onPause. The watchdog keeps
        // running meanwhile, so a long pause can end in a timeout.
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
    }

    /** Unregister The listener on stop
     *
     */
    public void onPause()
    {
        DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
    }

    /** Unregister The listener on destroy
     *
     */
    public void onDestroy()
    {
        // Remove the watchdog first so it cannot fire after teardown.
        handler.removeCallbacks(timeoutRunnable);
        DfuServiceListenerHelper.unregisterProgressListener(context, progressListener);
        cancelUpdate();
    }

    /** Method used to Start Firmware update
     *
     * @param address
     * @param deviceName
     * @param url
     * @return True if Firmware update is started false if the process is already running
     */
    public boolean startUpdate(String address, String deviceName, String url)
    {
        // A non-null controller marks an update in progress. Only cancelUpdate clears it.
        if(dfuController == null)
        {
            progress = 0;
            previousProgress = 0;

            DfuServiceInitiator dfuServiceInitiator = new DfuServiceInitiator(address)
                    .setDeviceName(deviceName)
                    .setKeepBond(false);

            // url is handed over as the ZIP path, with no Uri.
            dfuServiceInitiator.setZip(null, url);

            dfuController = dfuServiceInitiator.start(context, DfuService.class);

            // Both are set to Waiting, so with no event in the first 20 s the first check can
            // already time out.
            state = FirmwareUpdaterState.Waiting;
            previousState = FirmwareUpdaterState.Waiting;

            handler.postDelayed(timeoutRunnable,20*1000);

            return true;
        }
        return false;
    }

    /** Method for cancel Firmware update
     * call by the activity for cancel the update
     */
    public void cancelUpdate()
    {
        if(dfuController != null)
        {
            dfuController.abort();
            handler.removeCallbacks(timeoutRunnable);
            dfuController = null;
        }
        // The notification is cancelled even when no update is running.
        new Handler().postDelayed(new Runnable()
        {
            public void run()
            {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(notificationId);
            }
        },200);
    }
}
