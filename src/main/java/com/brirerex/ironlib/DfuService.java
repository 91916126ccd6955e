/*
 * Nordic DFU service whose progress notifications point at NotificationActivity.
 */
package com.brirerex.ironlib;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService
{

    /* activity targeted by the DFU notifications */
    @Override
    protected Class<? extends Activity> getNotificationTarget()
    {
        return NotificationActivity.class;
    }

}
