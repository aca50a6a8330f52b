/*
 * Shows the signed-in user's cameras from a content provider through a cursor loader, and runs the
 * flow for adding a camera. On each load it swaps the cursor into the adapter and opens a
 * connection to every JSW camera in the result. Adding starts from the menu item or the add button
 * and goes maybeAddCamera → startQRScanner → mStartForResult → handleQrString, which opens
 * SetupCameraActivity. A failed scan leads to showRetryOrManual, which can scan again or open
 * showDataInputDialog; that dialog builds the same kind of string and passes it back into
 * handleQrString. mAlert holds whichever dialog was created last, and onDestroy dismisses it.
 */
package com.telvilix.fragments.cameras;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.github.amlcurran.showcaseview.MaterialShowcaseDrawer;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.norromex.module.JswP2PCamera;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.BaseLivePlayerActivity;
import com.telvilix.activities.SetupCameraActivity;
import com.telvilix.adapters.CamerasCursorAdapter;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.branding.Branding;
import com.telvilix.content.CamerasTable;
import com.telvilix.fragments.CustomListFragment;
import com.telvilix.listeners.JSWCameraResponseListener;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.CameraUtils;
import com.telvilix.util.Features;
import com.telvilix.util.Persistence;
import com.telvilix.util.SimpleReviewManager;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.concurrent.ThreadPoolExecutor;

public class CameraListFragment extends CustomListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        PopupMenu.OnMenuItemClickListener {

    private static final String TAG = "CameraListFragment";

    /**
     * The adapter shares this pool. onDestroy calls shutdownNow on it, which interrupts running
     * work and rejects any task submitted afterwards.
     */
    private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newCachedThreadPool();

    private CameraClickHandler mClickHandler;
    private AccountUser mAccountUser;
    /**
     * Every dialog method overwrites this field, so onDestroy can only dismiss the dialog created
     * most recently.
     */
    private AlertDialog mAlert;
    /**
     * This is the manual-input dialog's positive button. It is captured in that dialog's show
     * listener and enabled or disabled by its text watcher, so it is null until that dialog has
     * been shown once.
     */
    private Button mButton;
    private PointTarget mTarget;

    /**
     * This is a field initializer so that it is registered before the fragment is created, as
     * AndroidX requires. The launcher carries no request code, so the result is parsed with
     * IntentIntegrator's own REQUEST_CODE to turn it into an IntentResult.
     */
    private final ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                IntentResult qrResult = IntentIntegrator.parseActivityResult(
                        IntentIntegrator.REQUEST_CODE, result.getResultCode(), result.getData());
                if (qrResult != null) {
                    String qrString = qrResult.getContents();
                    if (TextUtils.isEmpty(qrString)) {
                        showRetryOrManual();
                    } else {
                        // Content made only of whitespace becomes empty here and goes to the retry
                        // dialog, the same as a missing result.
                        qrString = qrString.trim();
                        if (TextUtils.isEmpty(qrString)) {
                            showRetryOrManual();
                        } else {
                            handleQrString(qrString);
                        }
                    }
                } else {
                    showRetryOrManual();
                }
            });

    @Override
    protected void calculateTarget() {
        // Places the showcase point at the right edge, halfway down the action bar. For example,
        // with density 3, width 1080, margin 48, status bar 72 and action bar 168: radius is 36, x
        // = 1080 - 48 - 18 = 1014, and y = 72 + 84 = 156.
        int statusBarHeight = getStatusBarHeight();
        Resources resources = getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // If the theme does not resolve actionBarSize, the height stays 0 and y is just the status
        // bar height.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, metrics);
        }
        int horizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        int radius = (int) (12f * metrics.density);
        int x = metrics.widthPixels - horizontalMargin - (radius / 2);
        int y = statusBarHeight + (actionBarHeight / 2);
        mTarget = new PointTarget(x, y);
    }

    @Override
    protected void createAdapter() {
        mAdapter = new CamerasCursorAdapter(getActivity(), this, mTaskExecutor, this);
    }

    /**
     * Accepts a JSW or a Hik QR string and converts it to a registration string. Any other string,
     * or a conversion that comes back empty, leads to the retry-or-manual dialog and does not
     * start setup.
     */
    private void handleQrString(String qrString) {
        String cameraRegistrationString = null;
        if (CameraUtils.isJswQRString(qrString)) { // JSW Camera
            // BLE is checked before the JSW string is parsed, so a device without BLE never
            // reaches setup for this camera type.
            if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                showBLERequired();
                return;
            }

            cameraRegistrationString = CameraUtils.buildRegistrationStringFromJswQR(qrString);

            if (TextUtils.isEmpty(cameraRegistrationString)) {
                showRetryOrManual();
                return;
            } else {
                // The SDK is initialised only once the string has parsed. The two branches differ
                // only in their flags: (false, true) here and (true, false) for Hik.
                App.initCameraSDKs(false, true);
            }
        } else if (CameraUtils.isHikQRString(qrString)) {
            cameraRegistrationString = CameraUtils.buildRegistrationStringFromHikQR(qrString);

            if (TextUtils.isEmpty(cameraRegistrationString)) {
                showRetryOrManual();
                return;
            } else {
                App.initCameraSDKs(true, false);
            }
        } else {
            showRetryOrManual();
            return;
        }

        Intent intent = new Intent(getActivity(), SetupCameraActivity.class);
        // The extra carries the converted registration string, not the raw scanned text.
        intent.putExtra("qr_string", cameraRegistrationString);
        startActivity(intent);
    }

    private void maybeAddCamera() {
        if (Features.getInstance().canAddCameras()) {
            startQRScanner();
        } else {
            showCameraLimitReached();
        }
    }

    @Override
    public void maybeDisplayShowcase() {
        // The in-memory flag skips the persistence lookup once a showcase has been handled in this
        // instance.
        if (mHasBeenShowcased) return;

        mHasBeenShowcased = Persistence.hasBeenShowcased(2131361890L);
        if (!mHasBeenShowcased) {
            // The id is saved before the showcase is shown, and the save's return value becomes
            // the flag, so a dismissal does not make it appear again.
            mHasBeenShowcased = Persistence.saveShowcaseId(2131361890L, true);

            calculateTarget();
            final MaterialShowcaseDrawer drawer = new MaterialShowcaseDrawer(getResources());
            ShowcaseView sv = new ShowcaseView.Builder(getActivity())
                    .setTarget(mTarget).setContentTitle(R.string.add_a_camera)
                    .setContentText(R.string.add_a_camera_description)
                    .hideOnTouchOutside().blockAllTouches()
                    .setShowcaseDrawer(drawer).build();
            // The background colour is applied to the drawer after build, using the drawer
            // reference kept above.
            drawer.setBackgroundColour(Branding.getInstance().getPrimaryColorLight());
            sv.setButtonText(getString(R.string.got_it));
            sv.show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only cameras whose device row is not suspended and has program_id 4096 are listed,
        // sorted by name. Loader id 0 is used everywhere it is restarted.
        String selection = "device_id_fkey IN (SELECT device_id FROM devices WHERE suspended = 0 AND program_id = 4096)";

        return new CursorLoader(getActivity(),
                CamerasTable.CONTENT_URI,
                new String[]{"_id", "device_id_fkey", "serial_number", "key_code", "timezone_id", "hardware_id", "online", "auto_update", "name", "sleep_mode", "update_available", "sdcard_status", "detect_enabled", "detect_sensitivity", "detect_area"},
                selection,
                null,
                "name");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.cameras_menu, menu);
    }

    @Override
    public void onDestroy() {
        // The pool, the click handler and any open dialog are released before super.onDestroy
        // runs.
        mTaskExecutor.shutdownNow();

        if (mClickHandler != null) {
            mClickHandler.destroy();
            mClickHandler = null;
        }

        if (mAlert != null) {
            mAlert.dismiss();
            mAlert = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onItemLongClick(View view, int position, long id) {
        // mClickHandler is created in onViewCreated. A long click is handed to it with the row id,
        // and returning true consumes the event.
        mClickHandler.handleLongClick(view, id);
        return true;
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        ((CamerasCursorAdapter) mAdapter).swapCursor(data);
        // After the swap, the list is shown and the swipe spinner is stopped; onRefresh or onStart
        // may have set it running.
        setListShown(true);
        updateEmptyStatus(true);
        mSwipe.setRefreshing(false);

        // Every row is walked, but only serials that CameraUtils classes as JSW are connected,
        // each with its key_code. getColumnIndexOrThrow depends on the projection in
        // onCreateLoader containing both columns.
        if (data != null && data.moveToFirst()) {
            do {
                String serialNumber = data.getString(data.getColumnIndexOrThrow("serial_number"));
                if (CameraUtils.isJSWCam(serialNumber)) {
                    //connect to JSW Cams
                    String keyCode = data.getString(data.getColumnIndexOrThrow("key_code"));
                    JswP2PCamera camera = JswP2PCamera.getJswCamera(serialNumber);
                    camera.addCameraListener(JSWCameraResponseListener.getInstance());
                    camera.connect(keyCode);
                }
            } while (data.moveToNext());
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        ((CamerasCursorAdapter) mAdapter).swapCursor(null);
        // The reset path mirrors onLoadFinished with a null cursor, but calls updateEmptyStatus
        // without an argument.
        setListShown(true);
        updateEmptyStatus();
        mSwipe.setRefreshing(false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Items in the popup menu are handled entirely by the click handler.
        return mClickHandler.onMenuItemClick(item);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.add_camera) {
            // In demo mode only a snackbar appears. The item counts as handled either way.
            if (App.sDemoMode) {
                StyledSnackbar.make(mSwipe, R.string.toast_not_available_in_demo, Snackbar.LENGTH_LONG).show();
            } else {
                maybeAddCamera();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        PackageManager pm = getContext().getPackageManager();
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
        // The add item is visible only for an account user on a device that has any camera.
        // mAccountUser is set in onViewCreated.
        menu.findItem(R.id.add_camera).setVisible(mAccountUser.isAccountUser() && hasCamera);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRefresh() {
        // Clear cached clip checks and live capture times before reloading
        CameraViewHolder.sClipsChecked.clear();
        // Both static caches in CameraViewHolder are emptied first, then the adapter is forced to
        // refresh, then the loader is restarted, so rows rebuild without stale clip or capture
        // data.
        CameraViewHolder.sLiveCaptureTimes.clear();

        ((CamerasCursorAdapter) mAdapter).forceRefresh();
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onSocketConnected() {
        // A new socket connection reloads the list through the same loader.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Returning from the live player may prompt for a review
        if (BaseLivePlayerActivity.sExiting.getAndSet(false)) {
            SimpleReviewManager.maybePromptForReview(getActivity());
        }
        // The loader is restarted on every start, so the list is requeried each time the fragment
        // becomes visible.
        LoaderManager.getInstance(this).restartLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        mAccountUser = AccountUser.getSelf();

        // mDeviceId and mSwipe come from the base class and are passed to the click handler.
        mClickHandler = new CameraClickHandler(getActivity(), getChildFragmentManager(), mDeviceId, mSwipe);

        mSwipe.setEnabled(true);
        setEmptyText(R.string.no_cameras);
        // Only account users get the add button, matching the visibility of the menu item.
        setSupportsAdding(mAccountUser.isAccountUser());
        setAddButtonText(R.string.add_a_camera);
        setAddButtonClickListener(v1 -> maybeAddCamera());
    }

    public void showBLERequired() {
        // The dialog cannot be cancelled and has only an OK button. Branding is applied in the
        // show listener because the dialog's buttons exist only once it is shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_ble_required_title);
        builder.setMessage(R.string.dlg_ble_required_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    public void showCameraLimitReached() {
        // Built like showBLERequired, but with the camera-limit title and message. It is reached
        // from maybeAddCamera when Features reports that cameras cannot be added.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_camera_limit_reached_title);
        builder.setMessage(R.string.dlg_camera_limit_reached_msg);
        builder.setPositiveButton(android.R.string.ok, null);
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void showDataInputDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        //noinspection InflateParams
        View dialogView = inflater.inflate(R.layout.dialog_add_camera_input, null);
        final CustomEditText serialNumber = dialogView.findViewById(R.id.serial_number);
        final View verifyCodeWrapper = dialogView.findViewById(R.id.verification_code_wrapper);
        final CustomEditText verifyCode = verifyCodeWrapper.findViewById(R.id.verification_code);

        // Removes every character other than A–Z, 0–9 and '-'. It does not change case, so typing
        // "ab-1" inserts "-1". An empty source returns null, which accepts the edit as it is, so
        // deletions go through.
        InputFilter inputFilter = (source, start, end, dest, dstart, dend) -> {
            if (TextUtils.isEmpty(source)) {
                return null;
            }

            String text = source.subSequence(start, end).toString();
            return text.replaceAll("[^A-Z0-9-]", "");
        };

        final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // unused
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // unused
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields share this watcher, so each edit re-checks both fields and updates
                // the add button.
                Editable serial = serialNumber.getText();
                Editable verify = verifyCode.getText();
                if (!TextUtils.isEmpty(serial)) {
                    if (CameraUtils.isHikCam(serial.toString())) {
                        verifyCodeWrapper.setVisibility(View.VISIBLE);
                        // For Hik, the serial must be exactly 9 characters and the verification
                        // code at least 6 before Add is enabled.
                        mButton.setEnabled(serial.length() == 9 && !TextUtils.isEmpty(verify) && verify.length() >= 6);
                    } else if (CameraUtils.isJSWCam(serial.toString())) {
                        verifyCodeWrapper.setVisibility(View.GONE);
                        // For a JSW serial the code field is hidden and Add is always enabled.
                        mButton.setEnabled(true);
                    } else {
                        verifyCodeWrapper.setVisibility(View.GONE);
                        mButton.setEnabled(false);
                    }
                } else {
                    verifyCodeWrapper.setVisibility(View.GONE);
                    mButton.setEnabled(false);
                }
            }
        };

        InputFilter[] filters = new InputFilter[]{inputFilter};
        serialNumber.setFilters(filters);
        verifyCode.setFilters(filters);
        serialNumber.addTextChangedListener(textWatcher);
        verifyCode.addTextChangedListener(textWatcher);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_manual_data_input_title);
        builder.setView(dialogView);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(R.string.btn_add, (dialog, which) -> {
            String qrString;

            String serial = serialNumber.getText().toString();
            if (CameraUtils.isJSWCam(serial)) {
                // Hyphens are removed first, then one is inserted at 10 and then at 4. Inserting
                // at the higher index first keeps the lower index from shifting: "ABCD123456XYZ"
                // becomes "ABCD123456-XYZ", then "ABCD-123456-XYZ".
                StringBuilder sb = new StringBuilder(serial.replaceAll("-+", ""));
                sb.insert(10, "-");
                sb.insert(4, "-");

                qrString = sb.toString();
            } else if (CameraUtils.isHikCam(serial)) {
                // A Hik string is the serial and the verification code joined by a carriage
                // return, which is then passed through handleQrString.
                qrString = serial + "\r" + verifyCode.getText().toString();
            } else {
                qrString = null;
            }

            if (TextUtils.isEmpty(qrString)) {
                showRetryOrManual();
            } else {
                handleQrString(qrString);
            }
        });
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> {
            // The button exists only after the dialog is shown, so it is captured here and starts
            // disabled until the text watcher enables it.
            mButton = mAlert.getButton(AlertDialog.BUTTON_POSITIVE);
            Branding.getInstance().applyBranding(mAlert);
            mButton.setEnabled(false);
        });
        // Don't show the dialog if the activity is gone or finishing.
        if (getActivity() != null && !getActivity().isFinishing()) {
            mAlert.show();
        }
    }

    private void showRetryOrManual() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(false);
        builder.setTitle(R.string.dlg_add_camera_failed_title);
        builder.setMessage(R.string.dlg_add_camera_failed_message);
        builder.setNegativeButton(android.R.string.cancel, null);
        // Retry opens the QR scanner again, and the neutral button switches to manual entry. Both
        // leave the flow inside this fragment.
        builder.setPositiveButton(R.string.retry, (dialog, which) -> startQRScanner());
        builder.setNeutralButton(R.string.add_manually, (dialog, which) -> showDataInputDialog());
        mAlert = builder.create();
        mAlert.setOnShowListener(dialog -> Branding.getInstance().applyBranding(mAlert));
        mAlert.show();
    }

    private void startQRScanner() {
        // With no connection, only a snackbar appears and the scanner does not open.
        if (App.isConnected()) {
            // The scan is set to QR codes only, unlocked orientation, camera 0, a 20-second
            // timeout and no beep. It is launched through mStartForResult so that the result
            // arrives in that callback.
            Intent intent = IntentIntegrator.forSupportFragment(this)
                    .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
                    .setOrientationLocked(false)
                    .setPrompt(getString(R.string.scan_qr_code))
                    .setCameraId(0)
                    .setTimeout(20000L)
                    .setBeepEnabled(false)
                    .createScanIntent();
            mStartForResult.launch(intent);
        } else {
            StyledSnackbar.make(mSwipe, R.string.dialog_not_connected_msg, Snackbar.LENGTH_LONG).show();
        }
    }
}
