/*
 * Pairs two strings, either of which may be null, with value equality. equals and hashCode treat
 * two nulls in the same position as equal.
 */
package com.sydadex.fastfield.model;

public class StringPair {
	public String firstItem;
	public String secondItem;
	
	public StringPair(String s1, String s2) {
		this.firstItem = s1;
		this.secondItem = s2;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Comparing classes exactly means an instance of a subclass never equals a plain
		// StringPair.
		if (o == null || getClass() != o.getClass()) return false;

		StringPair that = (StringPair) o;

		if (firstItem != null ? !firstItem.equals(that.firstItem) : that.firstItem != null) return false;
		return secondItem != null ? secondItem.equals(that.secondItem) : that.secondItem == null;
	}

	@Override
	public int hashCode() {
		int result = firstItem != null ? firstItem.hashCode() : 0;
		// A null item contributes 0, so two null items give a hash of 31 * 0 + 0 = 0.
		result = 31 * result + (secondItem != null ? secondItem.hashCode() : 0);
		return result;
	}
}
