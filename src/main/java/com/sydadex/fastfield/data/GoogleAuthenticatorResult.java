package com.sydadex.fastfield.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.sydadex.fastfield.utility.Utilities;

import org.json.JSONObject;

/**
 * Authenticator setup data: the secret code to type in and its QR image. "googleQRcode" is a
 * base64 PNG, with or without a "data:image/png;base64," prefix; when it is missing or cannot be
 * decoded the QR code is null.
 */
public class GoogleAuthenticatorResult {

    private static final String TAG = "GoogleAuthenticatorResult";

    private final String googleCode;
    private Bitmap googleQRcode;

    public GoogleAuthenticatorResult(JSONObject json) {
        this.googleCode = json.optString("googleCode");
        String qrCode = json.optString("googleQRcode");
        if (!Utilities.stringIsBlank(qrCode)) {
            try {
                byte[] bytes = Base64.decode(qrCode.substring(qrCode.indexOf(',') + 1), Base64.DEFAULT);
                this.googleQRcode = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                Utilities.logError(TAG, String.format("Error decoding QR code: %s", e.getMessage()));
            }
        }
    }

    public String getGoogleCode() {
        return googleCode;
    }

    public Bitmap getGoogleQRcode() {
        return googleQRcode;
    }
}
