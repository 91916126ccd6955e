/*
 * Empty activity used as the target of DfuService notifications.
 */
package com.brirerex.ironlib;

import android.app.Activity;

public class NotificationActivity extends Activity
{
}
