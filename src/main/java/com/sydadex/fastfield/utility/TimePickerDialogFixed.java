/*
 * Declares an empty public class in the utility package, with no members.
 */
package com.sydadex.fastfield.utility;

public class TimePickerDialogFixed {}
