/*
 * Captures one field value from an NFC tag, or from manual entry when the device has no NFC
 * adapter, and returns it to the calling activity in a result carrying "fieldKey" and
 * "fieldValueString". onCreate reads the key and current value from the launching intent and
 * builds the foreground-dispatch setup that onResume enables and onPause disables. Tag intents
 * arrive in onNewIntent, which hands the tag to NdefReaderTask. The task decodes the first NFC
 * Forum Text record off the UI thread and, on success, sets the result and finishes the activity.
 * Cancel, Clear and the manual-entry dialog each end the activity with their own result.
 */
package com.sydadex.fastfield;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.sydadex.fastfield.utility.Constants;
import com.sydadex.fastfield.utility.Utilities;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.Arrays;

public class NFCCaptureActivity extends AppCompatActivity {
    /**
     * Only NDEF_DISCOVERED intents with this MIME type are read, and the platform reports a tag
     * holding a well-known Text record with this type.
     */
    public final static String MIME_TEXT_PLAIN = "text/plain";

    /**
     * The key goes back in every result so the caller can match it to its field. The value is
     * shown as the current value and returned unchanged on Cancel.
     */
    private String mFieldKey;
    private String mFieldValue;
    private NfcAdapter mNfcAdapter;
    /**
     * These foreground-dispatch arguments are built in onCreate and passed to
     * enableForegroundDispatch on each resume. They stay null when there is no NFC adapter.
     */
    private PendingIntent mPendingIntent;
    private IntentFilter[] mIntentFilters;
    private String[][] mNFCTechLists;
    /**
     * Status line that shows whether NFC is off or ready, and later the text read from the tag.
     */
    private TextView mTextCaptured;

    private static final String TAG = "NFCCaptureActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFieldKey = extras.getString("fieldKey");
            mFieldValue = (String)extras.get("fieldValueString");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.nfc_capture);
        }

        setContentView(R.layout.activity_nfccapture);
        mTextCaptured = findViewById(R.id.txt_nfc_captured);
        TextView txtCurrent = findViewById(R.id.txtCurrent);
        Button btnCancel = findViewById(R.id.cancelNFC);
        Button btnClear = findViewById(R.id.clearNFC);

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // With no NFC hardware the screen turns into a manual-entry dialog. The dispatch fields
        // are never built, and onResume and onPause skip dispatch because mNfcAdapter is null.
        if (mNfcAdapter == null) {
            Toast.makeText(this, R.string.nfc_no_device_support, Toast.LENGTH_LONG).show();

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
            alertDialogBuilder.setTitle(R.string.nfc_reader_not_detected);
            alertDialogBuilder.setMessage(R.string.you_may_manually_enter_a_value);

            final EditText edittext = new EditText(this);
            // The dialog can't be cancelled, so only OK or Cancel can close it, and both finish
            // the activity.
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setView(edittext);

            // The editor is prefilled with the existing value, so pressing OK without edits
            // returns it unchanged.
            if (!Utilities.stringIsBlank(mFieldValue))
                edittext.setText(mFieldValue);

            alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                String textToSet = edittext.getText().toString();

                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.putExtra("fieldValueString", textToSet);
                // FIELD_NFC_CODE, not RESULT_OK, marks a value returned from this screen. The
                // typed text may be empty.
                setResult(Constants.FIELD_NFC_CODE, intent);

                finish();
            });
            // Cancel finishes without calling setResult, so the caller gets the default cancelled
            // result with no data.
            alertDialogBuilder.setNegativeButton(R.string.cancel_uc, (dialog, which) -> finish());
            alertDialogBuilder.show();
        }
        else {
            // A present but disabled adapter only changes the prompt, and dispatch is still set up
            // below.
            if (!mNfcAdapter.isEnabled())
                mTextCaptured.setText(R.string.nfc_is_disabled);
            else
                mTextCaptured.setText(R.string.nfc_place_device_near_tag);
            if (mFieldValue == null || mFieldValue.trim().equals(""))
                txtCurrent.setText("");
            else
                txtCurrent.setText(String.format("%s %s",
                        getString(R.string.current_value),
                        mFieldValue));

            // From Android 12 a PendingIntent must declare its mutability. It is mutable because
            // the NFC service fills the tag extras into it when it dispatches a tag.
            int pendingFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? PendingIntent.FLAG_MUTABLE
                    : 0;
            // SINGLE_TOP makes the tag intent come back to this running instance through
            // onNewIntent instead of starting a second copy of the activity.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags);

            IntentFilter ndefDetected = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                // The wildcard matches every NDEF MIME type, and onNewIntent then keeps only
                // text/plain. addDataType throws MalformedMimeTypeException for a malformed type,
                // which is why it sits in a try block.
                ndefDetected.addDataType("*/*");
                mIntentFilters = new IntentFilter[] {ndefDetected};
            }
            catch (Exception e) {
                Utilities.logException(e);
                Utilities.logError(TAG, e.toString());
            }
            // These are the tag technologies dispatched as TECH_DISCOVERED. onNewIntent reads such
            // tags only when they also expose Ndef.
            mNFCTechLists = new String[][] {new String[] {NfcF.class.getName()}};

            // Cancel returns the untouched prior value with RESULT_CANCELED.
            btnCancel.setOnClickListener(view -> {
                Intent intent = new Intent();
                intent.putExtra("fieldKey", mFieldKey);
                intent.putExtra("fieldValueString", mFieldValue);
                setResult(RESULT_CANCELED, intent);
                finish();
            });

            btnClear.setOnClickListener(view -> {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NFCCaptureActivity.this);
                alertDialogBuilder.setTitle(R.string.deleting_nfc_value);
                alertDialogBuilder.setMessage(String.format("%s (%s)",
                        getString(R.string.nfc_value_delete_prompt),
                        mFieldValue));

                // The result carries fieldKey but no fieldValueString, so the caller receives
                // FIELD_NFC_CODE with no value for this key.
                alertDialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    Intent intent = new Intent();
                    intent.putExtra("fieldKey", mFieldKey);
                    intent.removeExtra("fieldValueString");
                    setResult(Constants.FIELD_NFC_CODE, intent);
                    finish();
                });
                // The negative button only closes the prompt, and the screen keeps waiting for a
                // tag.
                alertDialogBuilder.setNegativeButton(R.string.cancel_uc, (dialog, id) -> {
                });
                alertDialogBuilder.show();
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground dispatch routes tags to this screen while it is in the foreground, so it is
        // enabled again on every resume.
        if (mNfcAdapter != null)
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mIntentFilters, mNFCTechLists);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch has to be turned off before the activity leaves the foreground, which pairs it
        // with the enable in onResume.
        if (mNfcAdapter != null)
            mNfcAdapter.disableForegroundDispatch(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        String action = intent.getAction();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // The tag is read on a background thread, and the outcome arrives in
                // NdefReaderTask.onPostExecute.
                new NdefReaderTask(this).execute(tag);
            }
            else {
                String source = "NFCCaptureActivity";
                String errMsgPattern = "Wrong mime type: %s";
                Utilities.logInfo(source, String.format(errMsgPattern, type));
            }
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();

            // Looks for Ndef among the tag's technologies. A tag without it is ignored and the
            // screen keeps waiting.
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With this override we will not have menu options
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow finishes without setting a result, so the caller sees a cancelled result
        // with no data.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * AsyncTask that pulls the first Text record from a tag's cached NDEF message. It holds the
     * activity through a WeakReference, so a pending read does not keep a closed activity alive,
     * and onPostExecute does nothing once that activity has been collected.
     */
    private static class NdefReaderTask extends AsyncTask<Tag, Void, String> {
        WeakReference<NFCCaptureActivity> activity;

        NdefReaderTask(NFCCaptureActivity act) {
            activity = new WeakReference<>(act);
        }

        @Override
        protected String doInBackground(Tag... params) {
            Tag tag = params[0];
            Ndef ndef = Ndef.get(tag);
            if (ndef == null)
                // NDEF is not supported by this Tag.
                return null;

            // Uses the message cached when the tag was discovered, so no connect or other I/O with
            // the tag is needed. A tag with no NDEF message yields null.
            NdefMessage message = ndef.getCachedNdefMessage();
            if (message == null)
                return null;
            NdefRecord[] records = message.getRecords();

            // Returns the first well-known Text record that decodes. A record whose encoding is
            // unsupported is logged, and the loop moves on to the next record.
            for (NdefRecord ndefRecord : records) {
                if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN &&
                        Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
                    try {
                        return readText(ndefRecord);
                    } catch (UnsupportedEncodingException e) {
                        Utilities.logException(e);
                        Utilities.logError(TAG, String.format("Unsupported Encoding: %s", e.getMessage()));
                    }
                }
            }
            return null;
        }

        /**
         * Decodes an NFC Forum Text record. Its first byte is a status byte: the top bit selects
         * UTF-16 over UTF-8, and the low six bits give the length of the language code. For
         * example, the payload 0x02 'e' 'n' 'H' 'i' gives UTF-8 and a language length of 2, so the
         * text starts at index 3 with length 5 - 2 - 1 = 2, which is "Hi".
         */
        private String readText(NdefRecord record) throws UnsupportedEncodingException {
            byte[] payload = record.getPayload();

            // Get the Text Encoding
            String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";

            // Get the length of the Language Code, e.g. "en"
            int languageCodeLength = payload[0] & 0077;

            // Get the Text
            return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result leaves the activity open so another tag can be tapped. A non-null
            // result is shown, returned with FIELD_NFC_CODE, and ends the activity.
            if (activity.get() != null) {
                if (result != null) {
                    activity.get().mTextCaptured.setText(String.format("%s: %s",
                            activity.get().getString(R.string.read_content),
                            result));

                    Intent intent = new Intent();
                    intent.putExtra("fieldKey", activity.get().mFieldKey);
                    intent.putExtra("fieldValueString", result);
                    activity.get().setResult(Constants.FIELD_NFC_CODE, intent);

                    activity.get().finish();
                }
            }
        }
    }
}
