/*
 * Result codes: SUCCESS for no error, the other values for failure causes.
 */
package com.brirerex.ironlib;

public enum ErrorType
{
    SUCCESS,
    NULL_PARAMETER,
    NO_DEVICE,
    NOT_IMPLEMENTED,
    OPENING_BLE_MANAGER,
    ERROR_2
}
