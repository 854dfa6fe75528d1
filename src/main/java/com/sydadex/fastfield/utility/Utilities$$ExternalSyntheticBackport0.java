/*
 * Declares an empty, final class in the utility package, with no fields or methods.
 */
package com.sydadex.fastfield.utility;

public final class Utilities$$ExternalSyntheticBackport0 {}
