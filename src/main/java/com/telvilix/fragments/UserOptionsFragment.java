/*
 * Lets the user edit one alarm panel user's options: key fob, master and bypass flags, eight
 * arming-level permissions and a PIN. Four cursor loaders feed the screen. Panel settings (id 2)
 * set the PIN length limit, which arming-level rows show, and whether editing is allowed. Key fobs
 * (id 0) fill the picker and then restart the user-row loader (id 1), which fills the switches and
 * PIN box with listeners detached. All users' PINs (id 3) feed the demo-mode availability check.
 * Save becomes enabled through a settings change while no PIN validation is pending, or through a
 * successful validation; saving writes the content provider directly in demo mode, or after
 * SaveTask's remote update succeeds. The device, user and parent ids must be set before the view
 * is created and are kept across recreation in the saved-state bundle.
 */
package com.telvilix.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.content.HelixKeyFobsTable;
import com.telvilix.content.HelixUsersTable;
import com.telvilix.content.HelixesTable;
import com.telvilix.enums.DeviceType;
import com.telvilix.enums.SubPanelType;
import com.telvilix.enums.helix.ArmingLevel;
import com.telvilix.network.common.CommPathChooser;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.EncryptionManager;
import com.telvilix.widgets.CustomEditText;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class UserOptionsFragment extends Fragment
	implements LoaderManager.LoaderCallbacks<Cursor>,
			View.OnClickListener,
			CompoundButton.OnCheckedChangeListener,
			TextWatcher,
			AdapterView.OnItemSelectedListener {

	/**
	 * Backing list of the key fob picker; position 0 is the "none" entry and position n is the fob
	 * whose fob_index is n-1.
	 */
	private final ArrayList<String> mPickerList = new ArrayList<>();

	/**
	 * Decrypted PINs of every user on this device, the current user included, rebuilt by loader 3;
	 * read only by the demo-mode availability check.
	 */
	private final HashSet<String> mPins = new HashSet<>();

	/**
	 * Single-thread executor shared by SaveTask and ValidatePinTask, so their background work runs
	 * one at a time in submission order; it is shut down in onDestroy.
	 */
	private final ThreadPoolExecutor mTaskExecutor = AsyncTask.newSingleThreadExecutor();


	private ArrayAdapter<String> mKeyfobAdapter;

	private InputMethodManager mImm;

	/**
	 * Indefinite snackbar shown while the panel's arming level forbids editing; kept so later
	 * panel-loader deliveries do not stack a second one.
	 */
	private Snackbar mSnackbar;


	private SwitchCompat mIsMaster;

	private SwitchCompat mCanBypass;

	private SwitchCompat mCanArmLevel1;

	private SwitchCompat mCanArmLevel2;

	private SwitchCompat mCanArmLevel3;

	private SwitchCompat mCanArmLevel4;

	private SwitchCompat mCanArmLevel5;

	private SwitchCompat mCanArmLevel6;

	private SwitchCompat mCanArmLevel7;

	private SwitchCompat mCanArmLevel8;

	private Button mValidate;

	private Button mSave;


	private TableRow mCanArmLevel1Row;

	private TableRow mCanArmLevel2Row;

	private TableRow mCanArmLevel3Row;

	private TableRow mCanArmLevel4Row;

	private TableRow mCanArmLevel5Row;

	private TableRow mCanArmLevel6Row;

	private TableRow mCanArmLevel7Row;

	private TableRow mCanArmLevel8Row;


	private TextView mCanArmLevel1Label;

	private TextView mCanArmLevel2Label;

	private TextView mCanArmLevel3Label;

	private TextView mCanArmLevel4Label;

	private TextView mCanArmLevel5Label;

	private TextView mCanArmLevel6Label;

	private TextView mCanArmLevel7Label;

	private TextView mCanArmLevel8Label;


	private CustomEditText mPinBox;

	private Spinner mKeyfobPicker;

	private TextInputLayout mPinBoxWrapper;

	/**
	 * Derived from mDeviceId in onViewCreated; chooses keyfob row visibility, the PIN hint and
	 * whether an empty PIN is flagged as required.
	 */
	private DeviceType mDeviceType;

	/**
	 * Panel id used as a selection argument by every loader and by both database updates.
	 */
	protected String mDeviceId;

	/**
	 * User id that, together with the device id, selects the user row in loader 1 and in the
	 * demo-mode update.
	 */
	private String mUserId;

	/**
	 * Compared with mUserId; when they match and the user is a master, the master switch is locked
	 * on. Must be non-null before the user or panel loader delivers.
	 */
	private String mParentId;

	/**
	 * Current PIN box text, updated on each edit; this is what validation checks and what a save
	 * sends. It is not filled from the stored PIN, so an unedited PIN is never resent.
	 */
	private String mPin;

	/**
	 * Row _id of the loaded user; SaveTask sends it to the remote update and then uses it to
	 * select the local row to update.
	 */
	private String mHelixUserId;

	/**
	 * Decrypted PIN from the user row, or null when the row has none; Cancel restores it, and
	 * Validate is only enabled for an entry that differs from it.
	 */
	private String mStoredPin;

	/**
	 * Longest PIN allowed, at least 4 once the panel loader has delivered; 0 before that, so a
	 * validation attempted earlier fails the length check for any non-empty PIN.
	 */
	private int mMaxCodeLength;

	/**
	 * The length filter this fragment last added to the PIN box, kept so the next delivery can
	 * remove exactly that instance.
	 */
	private InputFilter mLengthFilter;

	/**
	 * When set, the master switch is checked after the user row loads, with listeners attached so
	 * the master cascade runs.
	 */
	private boolean mNewMaster;


	/**
	 * Save is enabled only by an unsaved change, so its enabled state doubles as the dirty flag;
	 * needs the view to have been created.
	 */
	public boolean hasChanges() {

		return (this.mSave.isEnabled());
	}



	/**
	 * Any edit voids an earlier validation: Save is disabled until the new PIN is validated. For
	 * example, with stored PIN "1234", typing "1234" again leaves Validate disabled, and clearing
	 * the box disables both buttons.
	 */
	@Override
	public void afterTextChanged(final Editable s) {

		this.mPin = s.toString();

		this.mValidate.setEnabled(!TextUtils.isEmpty(this.mPin) && !this.mPin.equals(this.mStoredPin));

		this.mSave.setEnabled(false);

		this.mPinBoxWrapper.setError(null);
	}


	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

	}


	/**
	 * Keeps each switch's yes/no label current and applies the master cascade. Each setChecked
	 * below fires this listener again for that switch, updating its label too.
	 */
	@Override
	public void onCheckedChanged(final CompoundButton button, final boolean on) {

		syncState(button, on);

		if (button.getId() == R.id.master_user) {

			// Granting master grants bypass and levels 1 to 5; revoking it revokes bypass and
			// level 5 only, leaving levels 1 to 4 as they are.
			if (on) {

				this.mCanBypass.setChecked(true);

				this.mCanArmLevel1.setChecked(true);

				this.mCanArmLevel2.setChecked(true);

				this.mCanArmLevel3.setChecked(true);

				this.mCanArmLevel4.setChecked(true);

				this.mCanArmLevel5.setChecked(true);
			}
			else {

				this.mCanBypass.setChecked(false);

				this.mCanArmLevel5.setChecked(false);
			}
		}

		// A permission change can be saved at once unless a changed PIN still awaits validation.
		this.mSave.setEnabled(!this.mValidate.isEnabled());
	}


	/**
	 * The keyboard is hidden before any button action so snackbars and errors are not covered.
	 */
	@Override
	public void onClick(final View view) {

		final int buttonId = view.getId();

		this.mImm.hideSoftInputFromWindow(this.mSave.getWindowToken(), 0);

		if (buttonId == R.id.options_cancel) {

			// Restoring the stored PIN runs afterTextChanged, which disables Validate because the
			// text equals mStoredPin. Restarting the fob loader then chains into the user loader,
			// which resets every switch.
			this.mPinBox.setText(this.mStoredPin);

			this.mPinBoxWrapper.setError(null);

			this.mSave.setEnabled(false);

			LoaderManager.getInstance(this).restartLoader(0, null, this);
		}
		else if (buttonId == R.id.options_save) {

			// Demo mode writes the local user row directly and closes the screen without any
			// remote call.
			if (App.sDemoMode) {

				final ContentValues values = new ContentValues();

				// Picker position 0 ("none") is stored as -1, and position n as fob index n-1.
				values.put("fob_id_fkey", this.mKeyfobPicker.getSelectedItemPosition() - 1);

				values.put("can_bypass_zones", this.mCanBypass.isChecked());

				values.put("is_master", this.mIsMaster.isChecked());

				values.put("can_arm_level_1", this.mCanArmLevel1.isChecked());

				values.put("can_arm_level_2", this.mCanArmLevel2.isChecked());

				values.put("can_arm_level_3", this.mCanArmLevel3.isChecked());

				values.put("can_arm_level_4", this.mCanArmLevel4.isChecked());

				values.put("can_arm_level_5", this.mCanArmLevel5.isChecked());

				values.put("can_arm_level_6", this.mCanArmLevel6.isChecked());

				values.put("can_arm_level_7", this.mCanArmLevel7.isChecked());

				values.put("can_arm_level_8", this.mCanArmLevel8.isChecked());

				// An empty PIN leaves the stored PIN column untouched instead of clearing it.
				if (!TextUtils.isEmpty(this.mPin)) {

					values.put("pin", EncryptionManager.encrypt(this.mPin));
				}

				getActivity().getContentResolver().update(HelixUsersTable.CONTENT_URI, values,
						"device_id_fkey = ? AND api_user_id = ?",
						new String[] { this.mDeviceId, this.mUserId });

				getActivity().finish();
			}
			else {

				if (App.isConnected()) {

					new SaveTask(this.mTaskExecutor).execute(true);
				}
				else {

					StyledSnackbar.make(this.mPinBox, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
				}
			}
		}
		else if (buttonId == R.id.validate_pin) {

			// The length range 4 to mMaxCodeLength is checked only for a non-empty PIN. With a
			// maximum of 6, "123" gets the length error, and the input filter keeps the text from
			// going past 6.
			if (!TextUtils.isEmpty(this.mPin) && (this.mPin.length() < 4 || this.mPin.length() > this.mMaxCodeLength)) {

				// A maximum of exactly 4 uses the fixed-length message; any other maximum is
				// formatted into the range message.
				this.mPinBoxWrapper.setError((this.mMaxCodeLength == 4) ? getString(R.string.error_pin_length_4) : getString(R.string.error_pin_length, this.mMaxCodeLength));

				this.mPinBoxWrapper.requestFocus();
			}
			else {

				if (App.sDemoMode) {

					boolean isValid = true;

					// A PIN is refused if it begins with any existing non-empty PIN. With "1234"
					// on file, "12345" is refused, but "123" passes because it does not start with
					// "1234".
					for (String pin : this.mPins) {

						if (!TextUtils.isEmpty(pin) && this.mPin.startsWith(pin)) {

							isValid = false;

							break;
						}
					}
					this.mSave.setEnabled(isValid);

					if (isValid) {

						StyledSnackbar.make(this.mPinBox, R.string.toast_pin_valid, Snackbar.LENGTH_LONG).show();
					}
					else {

						final String error = getString(R.string.error_pin_not_available);
						this.mPinBoxWrapper.setError(error);
						this.mPinBoxWrapper.requestFocus();
					}
				}
				else {

					if (App.isConnected()) {

						new ValidatePinTask().execute(true);
					}
					else {

						StyledSnackbar.make(this.mPinBox, R.string.not_connected_to_service, Snackbar.LENGTH_LONG).show();
					}
				}
			}
		}
	}


	/**
	 * Loader ids: 0 is the device's key fobs ordered by fob_index, 1 is this user's row, 2 is the
	 * panel row with three columns, and any other id (3 from onStart) is every user's PIN on the
	 * device.
	 */
	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {

		if (id == 0) {

			return (new CursorLoader(getActivity(), HelixKeyFobsTable.CONTENT_URI, null,
					"device_id_fkey = ?", new String[] { this.mDeviceId },
					"fob_index"));
		}
		else if (id == 1) {

			return (new CursorLoader(getActivity(), HelixUsersTable.CONTENT_URI, null,
					"device_id_fkey = ? AND api_user_id = ?",
					new String[] { this.mDeviceId, this.mUserId }, null));
		}
		else if (id == 2) {

			return (new CursorLoader(getActivity(), HelixesTable.CONTENT_URI,
					new String[] { "arming_level_names", "max_code_length", "arming_level" },
					"device_id_fkey = ?", new String[] { this.mDeviceId }, null));
		}
		else {

			return (new CursorLoader(getActivity(), HelixUsersTable.CONTENT_URI,
					new String[] { "pin" }, "device_id_fkey = ?",
					new String[] { this.mDeviceId }, null));
		}
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		return (inflater.inflate(R.layout.fragment_user_options, container, false));
	}


	@Override
	public void onDestroy() {

		// shutdown lets an already submitted task finish but makes the executor refuse new ones.
		this.mTaskExecutor.shutdown();

		super.onDestroy();
	}


	/**
	 * A new fob choice counts as a change under the same rule as the switches.
	 */
	@Override
	public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

		this.mSave.setEnabled(!this.mValidate.isEnabled());
	}


	@Override
	public void onLoadFinished(@NonNull final Loader<Cursor> loader, final Cursor cursor) {

		final int id = loader.getId();

		if (id == 0) {

			// The list is rebuilt on each delivery. A fob with fob_index 0 and _id " A1 " becomes
			// "1 (A1)" at picker position 1.
			this.mPickerList.clear();

			this.mPickerList.add("0 (" + getString(R.string.none) + ")");

			if (cursor != null && cursor.moveToFirst()) {

				do {

					final int fob = cursor.getInt(cursor.getColumnIndexOrThrow("fob_index")) + 1;

					final String serialNumber = cursor.getString(cursor.getColumnIndexOrThrow("_id")).trim();

					this.mPickerList.add(fob + " (" + serialNumber + ")");
				}
				while (cursor.moveToNext());
			}
			// The user row is loaded only after the picker is filled, so its stored fob index can
			// be checked against the full list.
			this.mKeyfobAdapter.notifyDataSetChanged();

			LoaderManager.getInstance(this).restartLoader(1, null, this);
		}
		else if (id == 1) {

			// Listeners are detached so the values set from the database below do not run the
			// master cascade, enable Save, or overwrite mPin.
			this.mKeyfobPicker.setOnItemSelectedListener(null);

			this.mIsMaster.setOnCheckedChangeListener(null);

			this.mCanBypass.setOnCheckedChangeListener(null);

			this.mCanArmLevel1.setOnCheckedChangeListener(null);

			this.mCanArmLevel2.setOnCheckedChangeListener(null);

			this.mCanArmLevel3.setOnCheckedChangeListener(null);

			this.mCanArmLevel4.setOnCheckedChangeListener(null);

			this.mCanArmLevel5.setOnCheckedChangeListener(null);

			this.mCanArmLevel6.setOnCheckedChangeListener(null);

			this.mCanArmLevel7.setOnCheckedChangeListener(null);

			this.mCanArmLevel8.setOnCheckedChangeListener(null);

			this.mPinBox.removeTextChangedListener(this);

			if (cursor != null && cursor.moveToFirst()) {

				this.mHelixUserId = cursor.getString(cursor.getColumnIndexOrThrow("_id"));

				// Maps the stored fob index to a picker position: -1 becomes 0 ("none"). An index
				// beyond the list also falls back to "none"; for example, index 3 with two fobs
				// gives 4, which is at least the size 3.
				int fobNumber = cursor.getInt(cursor.getColumnIndexOrThrow("fob_id_fkey")) + 1;

				if (fobNumber >= this.mPickerList.size()) {

					fobNumber = 0;
				}
				this.mKeyfobPicker.setSelection(fobNumber);

				final boolean isMaster = (cursor.getInt(cursor.getColumnIndexOrThrow("is_master")) == 1);

				this.mIsMaster.setChecked(isMaster);

				syncState(this.mIsMaster, isMaster);

				// The user whose id equals the parent id cannot have the master flag switched off
				// here.
				if (isMaster && this.mParentId.equals(this.mUserId)) {

					this.mIsMaster.setEnabled(false);
				}

				final boolean canBypass = (cursor.getInt(cursor.getColumnIndexOrThrow("can_bypass_zones")) == 1);

				this.mCanBypass.setChecked(canBypass);

				syncState(this.mCanBypass, canBypass);

				final boolean canArmLevel1 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_1")) == 1);

				this.mCanArmLevel1.setChecked(canArmLevel1);

				syncState(this.mCanArmLevel1, canArmLevel1);

				final boolean canArmLevel2 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_2")) == 1);

				this.mCanArmLevel2.setChecked(canArmLevel2);

				syncState(this.mCanArmLevel2, canArmLevel2);

				final boolean canArmLevel3 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_3")) == 1);

				this.mCanArmLevel3.setChecked(canArmLevel3);

				syncState(this.mCanArmLevel3, canArmLevel3);

				final boolean canArmLevel4 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_4")) == 1);

				this.mCanArmLevel4.setChecked(canArmLevel4);

				syncState(this.mCanArmLevel4, canArmLevel4);

				final boolean canArmLevel5 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_5")) == 1);

				this.mCanArmLevel5.setChecked(canArmLevel5);

				syncState(this.mCanArmLevel5, canArmLevel5);

				final boolean canArmLevel6 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_6")) == 1);

				this.mCanArmLevel6.setChecked(canArmLevel6);

				syncState(this.mCanArmLevel6, canArmLevel6);

				final boolean canArmLevel7 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_7")) == 1);

				this.mCanArmLevel7.setChecked(canArmLevel7);

				syncState(this.mCanArmLevel7, canArmLevel7);

				final boolean canArmLevel8 = (cursor.getInt(cursor.getColumnIndexOrThrow("can_arm_level_8")) == 1);

				this.mCanArmLevel8.setChecked(canArmLevel8);

				syncState(this.mCanArmLevel8, canArmLevel8);

				final String encryptedPin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));

				// A missing or empty PIN becomes null. If the cursor is empty, mStoredPin keeps
				// its previous value.
				if (!TextUtils.isEmpty(encryptedPin)) {

					this.mStoredPin = EncryptionManager.decrypt(encryptedPin);
				}
				else {

					this.mStoredPin = null;
				}
				// With the text watcher detached, this sets the box but leaves mPin and both
				// buttons as they were.
				this.mPinBox.setText(this.mStoredPin);
			}

			// For these device types a PIN is required unless the sub-panel is a key switch; the
			// required error is shown while no PIN is stored.
			if (TextUtils.isEmpty(this.mStoredPin) && (this.mDeviceType == DeviceType.SIMON_CONNECT || this.mDeviceType == DeviceType.BAT_CONNECT)) {

				if (SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(this.mDeviceId))) {

					this.mPinBoxWrapper.setError(null);
				}
				else {

					this.mPinBoxWrapper.setError(getString(R.string.error_field_required));

					this.mPinBoxWrapper.requestFocus();
				}
			}
			else {

				this.mPinBoxWrapper.setError(null);
			}
			// Listeners are reattached only after every value is in place, so later user changes
			// are tracked again.
			this.mKeyfobPicker.setOnItemSelectedListener(this);

			this.mIsMaster.setOnCheckedChangeListener(this);

			this.mCanBypass.setOnCheckedChangeListener(this);

			this.mCanArmLevel1.setOnCheckedChangeListener(this);

			this.mCanArmLevel2.setOnCheckedChangeListener(this);

			this.mCanArmLevel3.setOnCheckedChangeListener(this);

			this.mCanArmLevel4.setOnCheckedChangeListener(this);

			this.mCanArmLevel5.setOnCheckedChangeListener(this);

			this.mCanArmLevel6.setOnCheckedChangeListener(this);

			this.mCanArmLevel7.setOnCheckedChangeListener(this);

			this.mCanArmLevel8.setOnCheckedChangeListener(this);

			this.mPinBox.addTextChangedListener(this);

			// Checked after reattaching so the cascade grants bypass and levels 1 to 5 and may
			// enable Save; if the switch was already on, setChecked does not notify and nothing
			// cascades.
			if (this.mNewMaster) {

				this.mIsMaster.setChecked(true);
			}
		}
		else if (id == 2) {

			if (cursor != null && cursor.moveToFirst()) {

				this.mMaxCodeLength = cursor.getInt(cursor.getColumnIndexOrThrow("max_code_length"));

				// The limit never drops below 4: a panel value of 0 becomes 4, while 8 stays 8.
				this.mMaxCodeLength = Math.max(4, this.mMaxCodeLength);

				// Keeps the box's existing filters and replaces the length filter added by an
				// earlier delivery of this loader, so the latest limit applies.
				final ArrayList<InputFilter> newFilters = new ArrayList<>(Arrays.asList(this.mPinBox.getFilters()));

				// Removing the filter added by a previous delivery keeps filters from piling up
				// while other filters on the box are preserved.
				newFilters.remove(this.mLengthFilter);

				this.mLengthFilter = new InputFilter.LengthFilter(this.mMaxCodeLength);

				newFilters.add(this.mLengthFilter);

				this.mPinBox.setFilters(newFilters.toArray(new InputFilter[0]));

				final String armingLevelNames = cursor.getString(cursor.getColumnIndexOrThrow("arming_level_names"));

				// When the panel row has no level names yet, they are requested from the panel
				// over the chosen comm path; otherwise the stored names configure ArmingLevel,
				// whose shouldHide and label ids drive the rows below.
				if (TextUtils.isEmpty(armingLevelNames) || armingLevelNames.equals("[]")) {

					CommPathChooser.getBestPath(this.mDeviceId).requestArmingLevelNames(this.mDeviceId, 0, 7);
				}
				else {

					ArmingLevel.configureForPanel(armingLevelNames);
				}
				// Each enum value shows or hides its row and sets its permission label; the
				// edit-lock block after the switch also runs once per value, reading the same
				// column each time with the same result.
				for (ArmingLevel armingLevel : ArmingLevel.values()) {

					switch (armingLevel) {
						case LEVEL_1:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel1Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel1Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel1Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_2:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel2Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel2Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel2Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_3:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel3Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel3Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel3Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_4:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel4Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel4Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel4Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_5:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel5Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel5Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel5Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_6:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel6Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel6Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel6Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_7:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel7Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel7Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel7Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						case LEVEL_8:
							if (armingLevel.shouldHide()) {
								this.mCanArmLevel8Row.setVisibility(View.GONE);
							}
							else {
								this.mCanArmLevel8Row.setVisibility(View.VISIBLE);
								this.mCanArmLevel8Label.setText(armingLevel.getPermissionStringResourceId());
							}
							break;
						default:
							break;
					}
					final int armingLevelOnPanel = cursor.getInt(cursor.getColumnIndexOrThrow("arming_level"));

					// Users can only be edited while the panel is at arming level 1 or lower
					final boolean canEdit = (armingLevelOnPanel <= 1);

					this.mKeyfobPicker.setEnabled(canEdit);

					// While editable, the master switch still stays locked for a master user whose
					// id equals the parent id.
					this.mIsMaster.setEnabled(canEdit && !(this.mIsMaster.isChecked() && this.mParentId.equals(this.mUserId)));

					this.mCanBypass.setEnabled(canEdit);

					this.mCanArmLevel1.setEnabled(canEdit);

					this.mCanArmLevel2.setEnabled(canEdit);

					this.mCanArmLevel3.setEnabled(canEdit);

					this.mCanArmLevel4.setEnabled(canEdit);

					this.mCanArmLevel5.setEnabled(canEdit);

					this.mCanArmLevel6.setEnabled(canEdit);

					this.mCanArmLevel7.setEnabled(canEdit);

					this.mCanArmLevel8.setEnabled(canEdit);

					this.mPinBox.setEnabled(canEdit);

					// The lock message is shown only if one is not already showing or queued; it
					// is not dismissed here when editing becomes allowed again.
					if (!canEdit && (this.mSnackbar == null || !this.mSnackbar.isShownOrQueued())) {

						this.mSnackbar = StyledSnackbar.make(this.mPinBox, R.string.user_edit_not_allowed, Snackbar.LENGTH_INDEFINITE);
						this.mSnackbar.show();
					}
				}
			}
			else {

				// Without a panel row, every arming-level row is hidden.
				this.mCanArmLevel1Row.setVisibility(View.GONE);

				this.mCanArmLevel2Row.setVisibility(View.GONE);

				this.mCanArmLevel3Row.setVisibility(View.GONE);

				this.mCanArmLevel4Row.setVisibility(View.GONE);

				this.mCanArmLevel5Row.setVisibility(View.GONE);

				this.mCanArmLevel6Row.setVisibility(View.GONE);

				this.mCanArmLevel7Row.setVisibility(View.GONE);

				this.mCanArmLevel8Row.setVisibility(View.GONE);
			}
		}
		else {

			// The set is rebuilt from scratch so PINs that were removed drop out.
			this.mPins.clear();

			if (cursor != null && cursor.moveToFirst()) {

				do {

					final String encryptedPin = cursor.getString(cursor.getColumnIndexOrThrow("pin"));

					this.mPins.add(EncryptionManager.decrypt(encryptedPin));
				}
				while (cursor.moveToNext());
			}
		}
	}


	@Override
	public void onLoaderReset(@NonNull final Loader<Cursor> loader) {

	}


	@Override
	public void onNothingSelected(final AdapterView<?> parent) {

	}


	@Override
	public void onSaveInstanceState(@NonNull final Bundle outState) {

		// Only the three ids survive recreation; onViewCreated reads them back before the device
		// type is derived.
		outState.putString("deviceId", this.mDeviceId);

		outState.putString("userId", this.mUserId);

		outState.putString("parentId", this.mParentId);

		super.onSaveInstanceState(outState);
	}


	@Override
	public void onStart() {

		super.onStart();

		// The user loader (1) is not started here; it is restarted from the fob loader's delivery
		// so the picker is filled first. initLoader reuses existing loaders, so returning to the
		// screen redelivers their last data.
		LoaderManager.getInstance(this).initLoader(2, null, this);

		LoaderManager.getInstance(this).initLoader(0, null, this);

		LoaderManager.getInstance(this).initLoader(3, null, this);
	}


	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

	}


	@Override
	public void onViewCreated(@NonNull final View view, final Bundle savedInstanceState) {

		// Restored ids are applied before anything below reads mDeviceId.
		if (savedInstanceState != null) {

			if (savedInstanceState.containsKey("deviceId")) {

				this.mDeviceId = savedInstanceState.getString("deviceId");
			}
			if (savedInstanceState.containsKey("userId")) {

				this.mUserId = savedInstanceState.getString("userId");
			}
			if (savedInstanceState.containsKey("parentId")) {

				this.mParentId = savedInstanceState.getString("parentId");
			}
		}
		this.mPinBoxWrapper = view.findViewById(R.id.pin_box_wrapper);
		this.mPinBox = this.mPinBoxWrapper.findViewById(R.id.user_pin);

		this.mKeyfobPicker = view.findViewById(R.id.user_fob);

		this.mKeyfobAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, this.mPickerList);
		this.mKeyfobAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.mKeyfobPicker.setAdapter(this.mKeyfobAdapter);

		this.mIsMaster = view.findViewById(R.id.master_user);

		this.mCanBypass = view.findViewById(R.id.can_bypass);

		this.mCanArmLevel1Row = view.findViewById(R.id.can_arm_level_1_row);
		this.mCanArmLevel2Row = view.findViewById(R.id.can_arm_level_2_row);
		this.mCanArmLevel3Row = view.findViewById(R.id.can_arm_level_3_row);
		this.mCanArmLevel4Row = view.findViewById(R.id.can_arm_level_4_row);
		this.mCanArmLevel5Row = view.findViewById(R.id.can_arm_level_5_row);
		this.mCanArmLevel6Row = view.findViewById(R.id.can_arm_level_6_row);
		this.mCanArmLevel7Row = view.findViewById(R.id.can_arm_level_7_row);
		this.mCanArmLevel8Row = view.findViewById(R.id.can_arm_level_8_row);

		this.mCanArmLevel1Label = view.findViewById(R.id.can_arm_level_1_label);
		this.mCanArmLevel2Label = view.findViewById(R.id.can_arm_level_2_label);
		this.mCanArmLevel3Label = view.findViewById(R.id.can_arm_level_3_label);
		this.mCanArmLevel4Label = view.findViewById(R.id.can_arm_level_4_label);
		this.mCanArmLevel5Label = view.findViewById(R.id.can_arm_level_5_label);
		this.mCanArmLevel6Label = view.findViewById(R.id.can_arm_level_6_label);
		this.mCanArmLevel7Label = view.findViewById(R.id.can_arm_level_7_label);
		this.mCanArmLevel8Label = view.findViewById(R.id.can_arm_level_8_label);

		this.mCanArmLevel1 = view.findViewById(R.id.can_arm_level_1);
		this.mCanArmLevel2 = view.findViewById(R.id.can_arm_level_2);
		this.mCanArmLevel3 = view.findViewById(R.id.can_arm_level_3);
		this.mCanArmLevel4 = view.findViewById(R.id.can_arm_level_4);
		this.mCanArmLevel5 = view.findViewById(R.id.can_arm_level_5);
		this.mCanArmLevel6 = view.findViewById(R.id.can_arm_level_6);
		this.mCanArmLevel7 = view.findViewById(R.id.can_arm_level_7);
		this.mCanArmLevel8 = view.findViewById(R.id.can_arm_level_8);

		this.mDeviceType = DeviceType.determineDeviceType(this.mDeviceId);

		// Key fobs can only be chosen on CONNECT_PLUS panels.
		if (this.mDeviceType != DeviceType.CONNECT_PLUS) {

			view.findViewById(R.id.keyfob_row).setVisibility(View.GONE);
		}
		// The hint mirrors the required-PIN rule applied when the user row loads.
		if (this.mDeviceType == DeviceType.SIMON_CONNECT || this.mDeviceType == DeviceType.BAT_CONNECT) {

			if (SubPanelType.isKeySwitch(SubPanelType.determineSubPanelType(this.mDeviceId))) {

				this.mPinBoxWrapper.setHint(getString(R.string.pin_optional));
			}
			else {

				this.mPinBoxWrapper.setHint(getString(R.string.pin_required));
			}
		}
		else {

			this.mPinBoxWrapper.setHint(getString(R.string.pin_optional));
		}
		Button cancel = view.findViewById(R.id.options_cancel);
		cancel.setOnClickListener(this);

		this.mSave = view.findViewById(R.id.options_save);
		this.mSave.setOnClickListener(this);

		this.mValidate = view.findViewById(R.id.validate_pin);
		this.mValidate.setOnClickListener(this);

		this.mImm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	}


	/**
	 * This and the following setters must be called before the fragment's view is created, since
	 * onViewCreated and the loaders read these fields.
	 */
	public void setDeviceId(final String id) {

		this.mDeviceId = id;
	}


	public void setNewMaster(final boolean isNew) {

		this.mNewMaster = isNew;
	}


	public void setParentId(final String id) {

		this.mParentId = id;
	}


	public void setUserId(final String id) {

		this.mUserId = id;
	}


	/**
	 * Sets a toggle's label to yes or no to match its checked state.
	 */
	private void syncState(final CompoundButton b, final boolean on) {

		if (on) {

			b.setText(R.string.yes);
		}
		else {

			b.setText(R.string.no);
		}
	}



	/**
	 * Sends the edited options to the remote service on the shared executor, then mirrors them
	 * into the local user row on success.
	 */
	private final class SaveTask extends AsyncTask<Void, Void, Boolean> {

		private Snackbar mSnackbar;


		public SaveTask(final ThreadPoolExecutor executor) {

			super(executor);
		}


		@Override
		protected Boolean doInBackground(final Void... args) {

			final JSONObject updates = new JSONObject();

			try {

				// The remote field takes the raw picker position (0 for none), while the local
				// fob_id_fkey column stores that position minus one.
				updates.put("fobNumber", mKeyfobPicker.getSelectedItemPosition());
				updates.put("authBypassZones", mCanBypass.isChecked());
				updates.put("authMaster", mIsMaster.isChecked());
				updates.put("allowLevel1", mCanArmLevel1.isChecked());
				updates.put("allowLevel2", mCanArmLevel2.isChecked());
				updates.put("allowLevel3", mCanArmLevel3.isChecked());
				updates.put("allowLevel4", mCanArmLevel4.isChecked());
				updates.put("allowLevel5", mCanArmLevel5.isChecked());
				updates.put("allowLevel6", mCanArmLevel6.isChecked());
				updates.put("allowLevel7", mCanArmLevel7.isChecked());
				updates.put("allowLevel8", mCanArmLevel8.isChecked());

				// The PIN is sent only when the user typed one; otherwise the panel keeps its
				// current PIN.
				if (!TextUtils.isEmpty(mPin)) {

					updates.put("pin", mPin);
				}
				return (AlulaRequest.updateUserOptions(mHelixUserId, updates));
			}
			catch (Exception e) {

				e.printStackTrace();
			}
			return (false);
		}


		/**
		 * Dismisses the progress snackbar; onPostExecute calls it too so the snackbar is cleared
		 * on every outcome.
		 */
		@Override
		protected void onCanceled(final Boolean success) {

			if (this.mSnackbar != null) {

				this.mSnackbar.dismiss();
				this.mSnackbar = null;
			}
		}


		@Override
		protected void onPostExecute(final Boolean success) {

			onCanceled(success);

			// The local row is updated only after the remote update succeeds, selected by row _id
			// rather than api_user_id, and the screen then closes; on failure the screen stays
			// open with the edits intact.
			if (success) {

				final ContentValues values = new ContentValues();

				values.put("fob_id_fkey", mKeyfobPicker.getSelectedItemPosition() - 1);

				values.put("can_bypass_zones", mCanBypass.isChecked());

				values.put("is_master", mIsMaster.isChecked());

				values.put("can_arm_level_1", mCanArmLevel1.isChecked());

				values.put("can_arm_level_2", mCanArmLevel2.isChecked());

				values.put("can_arm_level_3", mCanArmLevel3.isChecked());

				values.put("can_arm_level_4", mCanArmLevel4.isChecked());

				values.put("can_arm_level_5", mCanArmLevel5.isChecked());

				values.put("can_arm_level_6", mCanArmLevel6.isChecked());

				values.put("can_arm_level_7", mCanArmLevel7.isChecked());

				values.put("can_arm_level_8", mCanArmLevel8.isChecked());

				if (!TextUtils.isEmpty(mPin)) {

					values.put("pin", EncryptionManager.encrypt(mPin));
				}

				getActivity().getContentResolver().update(HelixUsersTable.CONTENT_URI, values,
						"device_id_fkey = ? AND _id = ?",
						new String[] { mDeviceId, String.valueOf(mHelixUserId) });

				getActivity().finish();
			}
			else {

				StyledSnackbar.make(mPinBox, R.string.toast_options_not_updated, Snackbar.LENGTH_LONG).show();
			}
		}


		@Override
		protected void onPreExecute() {

			// Indefinite progress snackbar, dismissed in onCanceled.
			this.mSnackbar = StyledSnackbar.make(mSave, getString(R.string.dialog_updating_user_options_title), Snackbar.LENGTH_INDEFINITE);
			this.mSnackbar.show();
		}
	}



	/**
	 * Asks the remote service whether the typed PIN is free for this device, and enables Save only
	 * if the box still holds that PIN when the answer arrives.
	 */
	private final class ValidatePinTask extends AsyncTask<Void, Void, Boolean> {

		private Snackbar mSnackbar;


		private final String mCheckedPin;


		public ValidatePinTask() {

			super(mTaskExecutor);

			// The PIN is captured when the task is created so the result can be matched against
			// later edits.
			this.mCheckedPin = mPin;
		}


		@Override
		protected Boolean doInBackground(final Void... args) {

			return (AlulaRequest.isPinValid(mDeviceId, this.mCheckedPin));
		}


		@Override
		protected void onCanceled(final Boolean result) {

			if (this.mSnackbar != null) {

				this.mSnackbar.dismiss();
				this.mSnackbar = null;
			}
		}


		@Override
		protected void onPostExecute(final Boolean pinFree) {

			onCanceled(pinFree);

			// If the user typed again meanwhile, afterTextChanged has already reset the buttons,
			// so a stale answer is dropped.
			if (!TextUtils.equals(this.mCheckedPin, mPin)) {

				return;
			}
			mSave.setEnabled(pinFree);

			if (pinFree) {

				StyledSnackbar.make(mPinBox, R.string.toast_pin_valid, Snackbar.LENGTH_SHORT).show();
			}
			else {

				final String error = getString(R.string.error_pin_not_available);
				mPinBoxWrapper.setError(error);
				mPinBoxWrapper.requestFocus();
			}
		}


		@Override
		protected void onPreExecute() {

			// Indefinite progress snackbar, dismissed in onCanceled whether or not the result is
			// used.
			this.mSnackbar = StyledSnackbar.make(mSave, getString(R.string.dialog_validating_pin_title), Snackbar.LENGTH_INDEFINITE);
			this.mSnackbar.show();
		}
	}
}
