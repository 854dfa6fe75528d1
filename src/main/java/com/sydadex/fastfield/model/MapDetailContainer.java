package com.sydadex.fastfield.model;

import java.util.List;

/**
 * Implemented by types that expose their MapDetail entries as a list.
 */
public interface MapDetailContainer {

	/**
	 * Get list of MapDetail objects.
	 */
	public List<MapDetail> getMapDetailList();
}
