/*
 * Two status constants, UNDEFINED and ERROR1, with no fields or behavior.
 */
package com.brirerex.ironlib;

public enum StatusType {
    UNDEFINED,
    ERROR1
}
