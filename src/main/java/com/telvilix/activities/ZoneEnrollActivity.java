/*
 * Lets the user type or scan an eight-digit hexadecimal zone serial number. Once that number
 * decodes to a known device type, it passes the zone id, type and serial to ZoneIndexListAdapter
 * to show its list. Typed text passes through a hex filter and an eight-character cap, and a
 * TextWatcher calls handleSerialNumber or hideList on every change; scanned barcodes and restored
 * state reach the same path through setText. mSerialNumber holds the kept value, which is saved in
 * the instance state and written back into the field on resume and on configuration change. While
 * started, the screen listens for an insufficient-resources broadcast for its own device and shows
 * an alert.
 */
package com.telvilix.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.telvilix.R;
import com.telvilix.adapters.ZoneIndexListAdapter;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.CustomKeyboard;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

public class ZoneEnrollActivity extends BaseActivity implements View.OnClickListener, HelixZonesTable {

    /**
     * Matches a string made only of hexadecimal digits; the input filter applies it to one
     * character at a time.
     */
    private static final Pattern sPattern = Pattern.compile("^\\p{XDigit}+$");

    /**
     * Shared with the adapter and shut down in onDestroy, so no tasks can be submitted after that.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals("ACTION_INSUFFICIENT_RESOURCES")) {
                String deviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

                // Broadcasts for other devices are ignored; only the device this screen was opened
                // for gets the dialog.
                if (!TextUtils.isEmpty(deviceId) && deviceId.equals(mDeviceId)) {
                    AlertDialog dialog = new AlertDialog.Builder(ZoneEnrollActivity.this)
                            .setCancelable(false)
                            .setTitle(R.string.insufficient_resources_title)
                            .setMessage(R.string.insufficient_resources_message)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    // Branding is applied when the dialog is shown, once its views exist.
                    dialog.setOnShowListener((d) -> Branding.getInstance().applyBranding(dialog));
                    dialog.show();
                }
            }
        }
    };

    /**
     * IntentIntegrator.REQUEST_CODE is passed in because this launcher carries no request code, so
     * the helper accepts the result as a scan.
     */
    private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
        IntentResult scanResult = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, result.getResultCode(), result.getData());

        if (scanResult != null || scanResult.getContents() != null) {
            String contents = scanResult.getContents();

            if (TextUtils.isEmpty(contents)) {
                StyledSnackbar.make(this.mEditText, R.string.invalid_serial_number, Snackbar.LENGTH_LONG).show();
            } else {
                // A scan of only whitespace trims to empty and is rejected like an empty scan.
                contents = contents.trim();

                if (TextUtils.isEmpty(contents)) {
                    StyledSnackbar.make(this.mEditText, R.string.invalid_serial_number, Snackbar.LENGTH_LONG).show();
                } else {
                    // Setting the text runs it through the hex filter and length cap, and the
                    // TextWatcher then decides whether it is a full serial.
                    this.mEditText.setText(contents);
                }
            }
        }
    });

    private String mDeviceId;
    private String mSerialNumber;

    private TextView mHeaderText;

    private CustomEditText mEditText;
    private CustomKeyboard mCustomKeyboard;

    private ZoneIndexListAdapter mAdapter;
    private StaggeredGridLayoutManager mLayoutManager;

    private InputMethodManager mImm;


    /**
     * Called only by the TextWatcher once the field holds exactly eight characters, all hex digits
     * because of the input filter, so the parse fits in a long. Example: "1A2B3C4D" parses to
     * 0x1A2B3C4D, and shifting right by 24 leaves 0x1A, or 26, as the type.
     */
    private void handleSerialNumber() {
        long zoneId = Long.parseLong(mSerialNumber, 16);
        // The top byte of the serial number holds the device type
        int zoneType = (int)zoneId >>> 24;

        // An unrecognised type clears the list; otherwise the adapter gets the zone and the soft
        // keyboard is hidden. In both cases the adapter is refreshed at the end.
        if (ZoneDeviceType.getFromValue(zoneType, -1) == ZoneDeviceType.UNKNOWN) {
            StyledSnackbar.make(mEditText, R.string.invalid_serial_number, Snackbar.LENGTH_LONG).show();
            hideList();
        } else {
            mAdapter.setZoneId(zoneId);
            mAdapter.setZoneType(zoneType);
            mAdapter.setSerialNumber(mSerialNumber);
            mHeaderText.setVisibility(View.VISIBLE);
            mImm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Resets the adapter to zone 0, type 255 and no serial, and hides the header. It does not
     * notify the adapter, so callers must do that.
     */
    private void hideList() {
        mAdapter.setZoneId(0L);
        mAdapter.setZoneType(255);
        mAdapter.setSerialNumber(null);

        mHeaderText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the hex keyboard if it is showing, and leaves the screen only when it
        // is not.
        if (mCustomKeyboard.isCustomKeyboardVisible()) {
            mCustomKeyboard.hideCustomKeyboard();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.scan_barcode) {
            startScanner();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        // The column count is read from resources again, so the grid follows the new
        // configuration.
        int columns = getResources().getInteger(R.integer.columns);

        mLayoutManager.setSpanCount(columns);

        // Restore the serial number after the configuration change
        mEditText.setText(mSerialNumber);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        if (isFinishing()) {
            return;
        }

        setContentView(R.layout.activity_zone_enroll);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();

        // Identifies the device for the adapter and for filtering the insufficient-resources
        // broadcast.
        mDeviceId = intent.getStringExtra("EXTRA_DEVICE_ID");

        mImm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

        mEditText = findViewById(R.id.text_input_box);
        mHeaderText = findViewById(R.id.header_text);

        mAdapter = new ZoneIndexListAdapter(this, mDeviceId, mTaskExecutor);

        int columns = getResources().getInteger(R.integer.columns);

        mLayoutManager = new StaggeredGridLayoutManager(columns, StaggeredGridLayoutManager.VERTICAL);

        RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(500L);
        animator.setRemoveDuration(500L);

        RecyclerView listView = findViewById(R.id.list);
        listView.setLayoutManager(mLayoutManager);
        listView.setItemAnimator(animator);
        listView.setAdapter(mAdapter);
        listView.setVerticalScrollBarEnabled(true);
        listView.setHorizontalScrollBarEnabled(false);
        Branding.getInstance().applyBranding(listView);

        // Create the Keyboard
        mCustomKeyboard = new CustomKeyboard(this, android.R.id.keyboardView, R.xml.hex_keyboard);
        mCustomKeyboard.registerEditText(mEditText);

        // Keep only hex digits, upper-cased
        InputFilter hexFilter = (source, start, end, dest, destStart, destEnd) -> {
            // Builds the replacement from only the hex characters of the inserted range. Example:
            // pasting "1a-2b" yields "1A2B".
            StringBuilder builder = new StringBuilder();

            for (int i = start; i < end; i++) {
                if (sPattern.matcher(String.valueOf(source.charAt(i))).matches()) {
                    builder.append(source.charAt(i));
                }
            }

            return builder.toString().toUpperCase();
        };

        // The hex filter runs before the length cap, so stripped characters do not count toward
        // the eight.
        mEditText.setFilters(new InputFilter[] {
            hexFilter,
            new InputFilter.LengthFilter(8)
        });

        mEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable e) {
                // Anything other than eight characters, including an empty field, clears the list
                // and leaves mSerialNumber unchanged.
                if (e.length() != 8) {
                    hideList();
                    mAdapter.notifyDataSetChanged();
                } else {
                    mSerialNumber = e.toString();
                    handleSerialNumber();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        // The restored serial is only stored here; onResume writes it into the field, and that
        // triggers the watcher.
        if (b != null && b.containsKey("serial_number")) {
            mSerialNumber = b.getString("serial_number");
        }

        mEditText.requestFocus();
    }

    @Override
    protected void onDestroy() {
        // Stops the executor shared with the adapter before the activity is torn down.
        mTaskExecutor.shutdown();

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reapplies the kept serial. A null value leaves the field empty, and the watcher then
        // clears the list.
        mEditText.setText(mSerialNumber);
    }

    @Override
    public void onSaveInstanceState(Bundle b) {
        b.putString("serial_number", mSerialNumber);

        super.onSaveInstanceState(b);
    }

    @Override
    public void onStart() {
        super.onStart();

        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_INSUFFICIENT_RESOURCES");

        // Registered only between onStart and onStop, so the alert can appear only while the
        // screen is visible.
        mBroadcastMan.registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        mBroadcastMan.unregisterReceiver(mReceiver);

        super.onStop();
    }

    private void startScanner() {
        // Scans Code 128 barcodes only, using camera 0, a 20-second timeout and no beep; the
        // result arrives in mStartForResult.
        Intent intent = new IntentIntegrator(this)
                .setDesiredBarcodeFormats("CODE_128")
                .setOrientationLocked(false)
                .setPrompt(getString(R.string.scan_sensor_barcode))
                .setCameraId(0)
                .setTimeout(20000L)
                .setBeepEnabled(false)
                .createScanIntent();
        mStartForResult.launch(intent);
    }
}
