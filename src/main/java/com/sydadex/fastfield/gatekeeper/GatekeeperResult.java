package com.sydadex.fastfield.gatekeeper;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Response envelope carrying a code, an error, and either a data object or an SSO url.
 */
public class GatekeeperResult {
    private int code;
    private String error;
    private String ssoUrl;
    private JSONObject data;
    /**
     * Raw text tokens, quotes and colon included, that the String constructor searches for.
     */
    public static String CODE = "\"code\":";
    public static String ERROR = "\"error\":";

    public GatekeeperResult() {}

    /**
     * Reads error, data and code from the response.
     * @param jsonObj response object
     */
    public GatekeeperResult(JSONObject jsonObj){
        this.error = jsonObj.optString("error");
        this.data = jsonObj.optJSONObject("data");
        this.code = jsonObj.optInt("code");
    }

    /**
     * For SSO responses the data field is read as the SSO url.
     * @param jsonObj response object
     * @param isSSO whether data holds the SSO url
     */
    public GatekeeperResult(JSONObject jsonObj, boolean isSSO){
        this.error = jsonObj.optString("error");
        if(isSSO) {
            // In SSO mode data stays null. Otherwise ssoUrl stays null.
            this.ssoUrl = jsonObj.optString("data");
        } else {
            this.data = jsonObj.optJSONObject("data");
        }
        this.code = jsonObj.optInt("code");
    }

    /**
     * Parses code and error out of a raw result message.
     * @param resultMessage raw response text
     */
	public GatekeeperResult(String resultMessage) {
		// parse result code in resultMessage.
		int codeIndex = resultMessage.indexOf(GatekeeperResult.CODE);
		if (codeIndex > -1) {
			// Takes the text between the token and the next comma, or the closing brace when the
			// code is the last field. For example, {"code":401,"error":"x",...} gives 401. If the
			// text is not a number, this throws.
			int codeStart = codeIndex + GatekeeperResult.CODE.length();
			int codeEnd = resultMessage.indexOf(",", codeStart);
			if (codeEnd < 0) {
				codeEnd = resultMessage.indexOf("}", codeStart);
				if (codeEnd < 0) {
					codeEnd = resultMessage.length();
				}
			}
			this.code = Integer.parseInt(resultMessage.substring(codeStart, codeEnd).trim());
		}

		// A missing code leaves 0, so the error is still extracted.
		if(this.code != HttpURLConnection.HTTP_OK) {

			int errorIndex = resultMessage.indexOf(GatekeeperResult.ERROR);
			if (errorIndex > -1) {
				// The substring starts at the token, so the key stays in the text, giving
				// "error":"x".
				int errorEnd = resultMessage.indexOf(",", errorIndex + GatekeeperResult.ERROR.length() + 1);
				if (errorEnd < 0) {
					errorEnd = resultMessage.lastIndexOf("}");
					if (errorEnd < errorIndex) {
						errorEnd = resultMessage.length();
					}
				}
				this.error = resultMessage.substring(errorIndex, errorEnd).trim();
			}

		}
	}

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getSsoUrl() {
        return ssoUrl;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

}
