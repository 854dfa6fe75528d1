package com.sydadex.fastfield.utility;

public enum AlertColor {
	NONE("", ""),
	SUCCESS("#468847", "#dff0d8"),
	INFO("#3a87ad", "#d9edf7"),
	WARNING("#c09853", "#fcf8e3"),
	ERROR("#b94a48", "#f2dede");

	private String bgColor;
	private String fontColor;

	/**
	 * Arguments are font color first, then background, the reverse of the field order. For
	 * example, SUCCESS has font "#468847" on background "#dff0d8".
	 */
	AlertColor(String fontColor, String bgColor) {
		this.bgColor = bgColor;
		this.fontColor = fontColor;
	}

	// Utility method to convert a string value to the matching enum
	public static AlertColor getColor(String alertColorString) {
		AlertColor matchingAlertColor = null;

		if (!Utilities.stringIsBlank(alertColorString)) {
			if (alertColorString.trim().equalsIgnoreCase(SUCCESS.toString())) {
				matchingAlertColor = SUCCESS;
			} else if (alertColorString.trim().equalsIgnoreCase(INFO.toString())) {
				matchingAlertColor = INFO;
			} else if (alertColorString.trim().equalsIgnoreCase(WARNING.toString())) {
				matchingAlertColor = WARNING;
			} else if (alertColorString.trim().equalsIgnoreCase(ERROR.toString())) {
				matchingAlertColor = ERROR;
			} else if (alertColorString.trim().equalsIgnoreCase(NONE.toString())) {
				matchingAlertColor = NONE;
			}
		}

		return matchingAlertColor;
	}

	/**
	 * @return the fontColor
	 */
	public String getFontColor() {
		return fontColor;
	}

	/**
	 * @param string the fontColor to set
	 */
	public void setFontColor(String string) {
		fontColor = string;
	}

	/**
	 * @return the bgColor
	 */
	public String getBgColor() {
		return bgColor;
	}

	/**
	 * @param string the bgColor to set
	 */
	public void setBgColor(String string) {
		bgColor = string;
	}
}
