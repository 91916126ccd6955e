package com.brirerex.ironlib;

/**
 * Enumeration of the different possible alarms
 */
public enum AlarmType
{
	/**
	 * Constants keep declaration order, so NONE has ordinal 0.
	 */
	NONE,
	ERROR1 // TODO : define alarm codes
}
