/*
 * Callback receiving lookup string results with the lookup field, a refresh flag and a section
 * key.
 */
package com.sydadex.fastfield.fields;

import com.sydadex.fastfield.fieldmodels.LookupField;

import java.util.Map;

public interface RemoteLookupListener {
	void onRemoteLookupComplete(Map<String, String> results, LookupField field, boolean shouldRefreshSection, String sectionKey);
}
