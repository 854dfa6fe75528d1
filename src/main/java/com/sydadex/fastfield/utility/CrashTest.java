/*
 * Triggers Crashlytics reports on demand for testing. forceCrash tags the report with the current
 * account and user, then throws an unchecked exception. forceNonFatalException records a non-fatal
 * throwable with the same tags and returns normally. Both turn collection on first, so the report
 * is not held back by a disabled setting.
 */
package com.sydadex.fastfield.utility;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class CrashTest {

	public static void forceCrash() {
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

		firebaseCrashlytics.log("Test Crash");

		GlobalState globalState = GlobalState.getInstance();
		firebaseCrashlytics.setCustomKey(Constants.LOG_ACCOUNT_ID, globalState.getCurrentAccountId());
		firebaseCrashlytics.setCustomKey(Constants.LOG_USER_ID, globalState.getCurrentUserId());
		firebaseCrashlytics.setUserId(Integer.toString(globalState.getCurrentUserId()));

		// Nothing here catches this, so unless a caller does, the app crashes and the keys set
		// above go with the report.
		throw new RuntimeException("Test Crash");
	}

	public static void forceNonFatalException() {
		FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
		firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

		GlobalState globalState = GlobalState.getInstance();

		firebaseCrashlytics.log("Test Non-Fatal Exception");
		firebaseCrashlytics.setCustomKey(Constants.LOG_ACCOUNT_ID, globalState.getCurrentAccountId());
		firebaseCrashlytics.setCustomKey(Constants.LOG_USER_ID, globalState.getCurrentUserId());
		firebaseCrashlytics.setUserId(Integer.toString(globalState.getCurrentUserId()));

		firebaseCrashlytics.recordException(new Throwable("Crashlytics test non-fatal exception call."));
	}

}
