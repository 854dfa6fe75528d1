/*
 * Covers two-factor login and setup against the test backend. wrongCodeEntered logs in as tfa and
 * enters a wrong code, enterCode fills and submits any dialog that has the code field, and totp
 * computes the current authenticator code so that a right code can be sent. The setup tests walk
 * the twoFactorSetup dialog at login (authenticator with QR code, then a verified SMS number) and
 * from Settings after a password check, then count the backup codes it generates. One test points
 * the stored gatekeeper URL at a closed port to see how resend and code check report an
 * unreachable backend.
 */
package com.sydadex.fastfield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.GlobalState;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Instant;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Two-factor code entry (authenticator or backup code), and two-factor setup (required at login, or from Settings). */
public class TwoFactorTest extends AppTestBase {

    /**
     * Must match the secret the test backend holds for the tfa user, or the right-code checks are
     * rejected.
     */
    private static final String SEEDED_SECRET = "JBFHX9CSUMMI2IFV";

    @Test
    public void codeUserGetsInWithTheRightCodeOnly() throws Exception {
        StartActivity start = launchToLogin();
        Dialog code = wrongCodeEntered(start);
        // The error is checked before the right code is sent, so the dialog has to stay open after
        // a wrong code.
        assertEquals(start.getString(R.string.invalid_code_entered), ((TextView) code.findViewById(R.id.txt_two_factor_error)).getText().toString());

        enterCode(code, totp(SEEDED_SECRET));
        waitFor("login to finish", start::isFinishing);
        startNext(LibraryListActivity.class);
        assertEquals(1003, GlobalState.getInstance().getCurrentUserId());
    }

    @Test
    public void codeCheckAndResendThatCannotReachTheBackendShowTheError() throws Exception {
        StartActivity start = launchToLogin();
        Dialog code = wrongCodeEntered(start);
        // Binding port 0 takes a free port from the OS; closing it at once leaves a port that
        // refuses connections.
        int closedPort;
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        // Only the port in the stored gatekeeper URL is replaced, so later requests keep host and
        // path but cannot connect. commit writes it before the clicks below.
        GlobalState.getInstance().getSharedPreferences().edit().putString("gatekeeper" + Constants.PROD_URL_KEY_SUFFIX,
                backend.baseUrl().replace(":" + backend.port() + "/", ":" + closedPort + "/")).commit();
        ((RadioButton) code.findViewById(R.id.sms_text)).performClick();
        code.findViewById(R.id.btn_request_new_code).performClick();
        TextView error = code.findViewById(R.id.txt_two_factor_error);
        waitFor("resend error", () -> code.findViewById(R.id.two_factor_error_layout).getVisibility() == View.VISIBLE
                && error.getText().toString().equals(start.getString(R.string.auth_code_request_error_mgs)));

        enterCode(code, totp(SEEDED_SECRET));
        // Even the right code fails here, because the check cannot reach the backend; the error
        // comes up in a new dialog.
        waitFor("error", () -> latestDialogShows(R.string.auth_code_validation_error));
    }

    @Test
    public void requiredSetupShowsTheQrCodeAndTheNewAuthenticatorLogsIn() throws Exception {
        StartActivity start = launchToLogin();
        enterLogin(start, "secure", "secure123");
        Dialog setup = waitForDialog(start, "twoFactorSetup");

        setup.findViewById(R.id.google_auth_setup).performClick();
        settle();
        // The secret shown in the dialog is read back so that codes for the new authenticator can
        // be computed.
        String secret = ((TextView) setup.findViewById(R.id.google_code)).getText().toString();
        // A 200-pixel-wide bitmap shows that a QR image was drawn, not only the text of the
        // secret.
        assertEquals(200, ((BitmapDrawable) ((ImageView) setup.findViewById(R.id.google_qr_code)).getDrawable()).getBitmap().getWidth());
        ((EditText) setup.findViewById(R.id.google_auth_code)).setText(totp(secret));
        setup.findViewById(R.id.google_auth_validate).performClick();
        setup.findViewById(R.id.sms_text_setup).performClick();
        ((EditText) setup.findViewById(R.id.editText_carrierNumber)).setText("2025550199");
        setup.findViewById(R.id.sms_text_submit).performClick();
        settle();
        ((EditText) setup.findViewById(R.id.sms_text_code)).setText(backend.lastSmsCode("secure"));
        setup.findViewById(R.id.sms_text_validate).performClick();
        // The verified number is masked except for its last four digits: 2025550199 gives
        // **********0199.
        waitFor("verified number", () -> ((TextView) setup.findViewById(R.id.sms_text_valid)).getText().toString().endsWith(" : **********0199"));
        View login = setup.findViewById(R.id.two_factor_auth_login);
        // Login is expected to be enabled once both the authenticator and the SMS number are
        // verified.
        assertTrue(login.isEnabled());
        login.performClick();

        // After setup the normal code prompt follows, answered with a code from the new secret.
        enterCode(waitForDialog(start, "twoFactor"), totp(secret));
        waitFor("login to finish", start::isFinishing);
        startNext(LibraryListActivity.class);
        assertEquals(30, GlobalState.getInstance().getCurrentAccountId());
    }

    @Test
    public void backupCodeLogsInAndSettingsOpenTheSetupAfterThePasswordCheck() throws Exception {
        StartActivity start = launchToLogin();
        enterLogin(start, "tfa", "tfa123");
        Dialog code = waitForDialog(start, "twoFactor");
        ((RadioButton) code.findViewById(R.id.backup_code)).performClick();
        // This has to be one of the backup codes the backend holds for tfa.
        enterCode(code, "11112222");
        waitFor("login to finish", start::isFinishing);
        SettingsActivity settings = openSettings(startNext(LibraryListActivity.class));

        settings.findViewById(R.id.btnTwoFactorAuthentication).performClick();
        AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(password.getWindow().getDecorView(), EditText.class);
        input.setText("wrong-password");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the password check return. The same dialog stays up and shows the failure as its
        // message.
        settle();
        assertEquals(settings.getString(R.string.invalid_authentication_please_retry),
                ((TextView) password.findViewById(android.R.id.message)).getText().toString());
        input.setText("tfa123");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Dialog setup = waitForDialog(settings, "twoFactorSetupSettings");
        settle();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.google_auth_valid).getVisibility());

        setup.findViewById(R.id.generate_backup_codes).performClick();
        settle();
        // Ten backup codes, one per line.
        assertEquals(10, ((TextView) setup.findViewById(R.id.backup_codes)).getText().toString().split("\n").length);
    }

    /** Logs in as the code user and enters a wrong code; returns the code dialog showing its error. */
    private static Dialog wrongCodeEntered(StartActivity start) {
        enterLogin(start, "tfa", "tfa123");
        Dialog code = waitForDialog(start, "twoFactor");
        // Counts as a wrong code except in the one-in-a-million case that it equals the current
        // code.
        enterCode(code, "000000");
        waitFor("code error", () -> code.findViewById(R.id.two_factor_error_layout).getVisibility() == View.VISIBLE);
        return code;
    }

    private static void enterCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.two_factor_code)).setText(code);
        dialog.findViewById(R.id.btn_submit_auth_code).performClick();
    }

    /** The code an authenticator app shows now for the base32 secret (RFC 6238: SHA-1, 30 s, 6 digits). */
    private static String totp(String secret) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            // Each base32 character adds 5 bits to buffer, and indexOf gives its value from 0 to
            // 31. Example: after "A" and "B" there are 10 bits, 00000 00001.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // When 8 or more bits are waiting, the top 8 form the next key byte. write keeps
                // only the low 8 bits, so older bits still in buffer drop out. With 10 bits,
                // buffer >> 2 is the byte and 2 bits remain. Bits shifted past the top of the int
                // never matter.
                key.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The counter is the number of whole 30-second steps since the epoch, written as 8
        // big-endian bytes; at 95 s past the epoch it is 3.
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(Instant.now().getEpochSecond() / 30).array());
        // The low 4 bits of the last byte pick an offset from 0 to 15. The four bytes there form
        // the number, and the 0x7f mask clears its top bit so it is never negative.
        int o = h[h.length - 1] & 0xf;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
        // Keeps the last six decimal digits, zero-padded: 1234 becomes "001234".
        return String.format("%06d", bin % 1_000_000);
    }
}
