/*
 * Callbacks to add or remove a section by key and check name uniqueness.
 */
package com.sydadex.fastfield.fields;

public interface SectionListener {
	void addSection(String sectionKey, Object newSection);
	void removeSection(String sectionKey, Object sectionToDelete);		
	boolean namesUnique(Object section);
}
