/*
 * Two public int constants, _all set to 0 and viewmodel set to 1.
 */
package com.sydadex.fastfield;

public class BR {
  public static final int _all = 0;
  public static final int viewmodel = 1;
}
