/*
 * Lists the input slots of one zone device type as rows and lets the user enroll a sensor into a
 * slot that is still free. setZoneType fills the row list from the type's input indices, and
 * setZoneId reads from the zones content provider which slots of that zone row already hold a
 * sensor. Binding shows those slots as enrolled and offers an enroll button on the rest. The
 * button opens a naming dialog, then a background task sends the enroll request, stores the
 * returned configuration, and on success rereads the enrolled slots and rebinds every row. Neither
 * setter notifies the adapter, and the request uses whatever serial number setSerialNumber last
 * stored.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.content.HelixZonesTable;
import com.telvilix.enums.helix.ZoneDeviceType;
import com.telvilix.enums.helix.ZoneDeviceType.InputIndex;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.network.remote.handlers.HelixResponse;
import com.telvilix.util.AsyncTask;
import com.telvilix.widgets.StyledSnackbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ZoneIndexListAdapter extends RecyclerView.Adapter<ZoneIndexListAdapter.AddZoneViewHolder> implements HelixZonesTable {

    private static final String TAG = "ZoneIndexListAdapter";
    /**
     * Maps input index to display name for the slots already enrolled on the current zone row;
     * checkIfSensorAlreadyEnrolled rebuilds it and onBindViewHolder reads it to choose each row's
     * state.
     */
    private final HashMap<Integer, String> mEnrolled = new HashMap<>();
    /**
     * Set from onPreExecute until onPostExecute of an enrollment; showNamingDialog and
     * enrollSensor both refuse to start, with a snackbar, while it is true.
     */
    private final AtomicBoolean mEnrolling = new AtomicBoolean();
    private final ArrayList<InputIndex> mZoneIndices = new ArrayList<>();
    private final InputMethodManager mImm;
    private final ThreadPoolExecutor mTaskExecutor;
    private final LayoutInflater mInflater;
    private final Context mContext;
    private final String mDeviceId;
    /**
     * Positive button of the naming dialog shown most recently; the show listener assigns it
     * before it prefills the text, so the text watcher's first call already finds it.
     */
    private Button mOkButton;
    /**
     * Raw zone type value, resolved through ZoneDeviceType.getFromValue both when the index list
     * is built and when each row's icon is chosen.
     */
    private int mZoneType;
    private long mZoneId;
    private String mSerialNumber;

    public ZoneIndexListAdapter(Context context, String deviceId, ThreadPoolExecutor taskExecutor) {
        mContext = context;
        mDeviceId = deviceId;
        mImm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        mInflater = LayoutInflater.from(context);
        mTaskExecutor = taskExecutor;
    }

    /**
     * Runs the query on the calling thread and keeps rows for mDeviceId whose _id equals mZoneId
     * and whose input_index is above zero; a null cursor leaves the map empty.
     */
    private void checkIfSensorAlreadyEnrolled() {
        mEnrolled.clear();
        Cursor cursor = mContext.getContentResolver().query(CONTENT_URI, new String[]{"input_index", "name"}, "device_id_fkey = ? AND _id = ? AND input_index > 0", new String[]{mDeviceId, String.valueOf(mZoneId)}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    int index = cursor.getInt(cursor.getColumnIndexOrThrow("input_index"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    // The index is read again as text to fill the placeholder, so index 3 with an
                    // empty name is stored as the unknown_zone string formatted with "3".
                    String zoneIndex = cursor.getString(cursor.getColumnIndexOrThrow("input_index"));
                    if (TextUtils.isEmpty(name)) {
                        name = mContext.getString(R.string.unknown_zone, zoneIndex);
                    }
                    mEnrolled.put(index, name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Sends the device id, the serial number, the row's input index as a JSON string and the name
     * now in the row's name view, which the dialog filled just before this call.
     */
    private void enrollSensor(final AddZoneViewHolder holder) {
        if (mEnrolling.get()) {
            StyledSnackbar.make(holder.mEnroll, R.string.enrolling_please_wait, Snackbar.LENGTH_LONG).show();
            return;
        }

        new AsyncTask<Void, Void, Boolean>(mTaskExecutor) {
            @Override
            protected Boolean doInBackground(Void[] params) {
                String zoneName = holder.mZoneName.getText().toString();
                String jsonResult = AlulaRequest.enrollSensor(mDeviceId, mSerialNumber, holder.mInputIndex.getJsonString(), zoneName);
                // A null or empty reply fails at once, without the pause below.
                if (TextUtils.isEmpty(jsonResult)) {
                    return false;
                }

                boolean success = false;
                try {
                    JSONObject result = new JSONObject(jsonResult);
                    JSONObject resultObject = result.optJSONObject("result");
                    // Success needs a "result" object whose "success" is true; a missing object, a
                    // false value or unparsable JSON caught below all leave success false.
                    if (resultObject != null) {
                        success = resultObject.optBoolean("success");
                    }

                    if (success) {
                        // On success the slot index (0 if absent) and its configuration object go
                        // to processZoneConfigurations for this device, which is expected to write
                        // the data that checkIfSensorAlreadyEnrolled reads afterwards.
                        int index = resultObject.optInt("index");
                        JSONObject config = resultObject.optJSONObject("configuration");
                        HelixResponse.processZoneConfigurations(mDeviceId, index, config);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Any non-empty reply, whether it succeeded or not, waits 3000 ms here, keeping
                // the button in its enrolling state for that time.
                SystemClock.sleep(3000);
                return success;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before the request: raises the guard flag and shows a
                // disabled orange "enrolling" button.
                mEnrolling.set(true);
                holder.mEnroll.setEnabled(false);
                holder.mEnroll.setText(R.string.enrolling_sensor);
                holder.mEnroll.setTextColor(ContextCompat.getColor(mContext, R.color.orange_highlight));
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mEnrolling.set(false);
                // On success the button stays disabled and every row rebinds from a fresh
                // mEnrolled, so this row turns into an enrolled row; on failure it is enabled
                // again with retry text, and its click listener from binding still opens the
                // naming dialog.
                holder.mEnroll.setEnabled(!result);

                if (result) {
                    checkIfSensorAlreadyEnrolled();
                    notifyDataSetChanged();
                } else {
                    holder.mEnroll.setText(R.string.retry);
                    holder.mEnroll.setTextColor(ContextCompat.getColor(mContext, R.color.primary));
                }
            }
        }.execute(true);
    }

    @Override
    public AddZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = mInflater.inflate(R.layout.list_item_helix_add_zone, parent, false);
        return new AddZoneViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AddZoneViewHolder holder, int position) {
        InputIndex item = getItem(position);
        holder.mInputIndex = item;
        holder.mZoneType.setText(item.getStringResourceId());

        // Looks up the index's byte code, which has to equal the input_index values stored in the
        // zones table for a row to count as enrolled.
        boolean enrolled = mEnrolled.containsKey(item.getByteCode());
        holder.mEnroll.setOnClickListener(null);

        if (enrolled) {
            String name = mEnrolled.get(item.getByteCode());
            holder.mZoneName.setText(name);
            holder.mZoneName.setVisibility(View.VISIBLE);
            holder.mEnroll.setEnabled(false);
            holder.mEnroll.setText(R.string.enrolled);
            holder.mEnroll.setTextColor(ContextCompat.getColor(mContext, android.R.color.holo_green_light));
        } else {
            holder.mZoneName.setVisibility(View.GONE);
            holder.mZoneName.setText(null);
            holder.mEnroll.setText(R.string.enroll_now);
            holder.mEnroll.setEnabled(true);
            holder.mEnroll.setTextColor(Branding.getInstance().getPrimaryColorLight());
            holder.mEnroll.setOnClickListener(v -> showNamingDialog(holder));
        }

        // The icon depends on both the zone type and this slot's byte code.
        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(mZoneType, item.getByteCode());
        int iconResId = ZoneDeviceType.getIconResourceId(zoneDeviceType, item.getByteCode(), true);

        holder.mIcon.setImageResource(iconResId);
    }

    @Override
    public int getItemCount() {
        return mZoneIndices.size();
    }

    public InputIndex getItem(int position) {
        return mZoneIndices.get(position);
    }

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
    }

    public void setZoneId(long zoneId) {
        mZoneId = zoneId;
        checkIfSensorAlreadyEnrolled();
    }

    /**
     * Passing -1 as the index resolves the type alone; an UNKNOWN type leaves the list empty, so
     * getItemCount returns 0.
     */
    public void setZoneType(int zoneType) {
        mZoneIndices.clear();
        mZoneType = zoneType;
        ZoneDeviceType zoneDeviceType = ZoneDeviceType.getFromValue(mZoneType, -1);
        if (zoneDeviceType != ZoneDeviceType.UNKNOWN) {
            mZoneIndices.addAll(zoneDeviceType.getInputIndices());
        }
    }

    /**
     * OK stays disabled until the field has text, Skip enrolls with an empty name, and Cancel only
     * hides the keyboard.
     */
    private void showNamingDialog(final AddZoneViewHolder holder) {
        if (mEnrolling.get()) {
            StyledSnackbar.make(holder.mEnroll, R.string.enrolling_please_wait, Snackbar.LENGTH_LONG).show();
            return;
        }

        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_zone_input, null);
        final EditText text = view.findViewById(R.id.text_input_box);
        text.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                mOkButton.setEnabled(s.length() > 0);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //Ignore
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setTitle(R.string.dialog_name_zone_title);
        builder.setNeutralButton(R.string.app_intro_skip_button, (dialog, which) -> {
            // Clearing the name view makes the request send an empty name.
            holder.mZoneName.setText(null);
            holder.mZoneName.setVisibility(View.VISIBLE);
            enrollSensor(holder);
            mImm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> mImm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS));
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = text.getText().toString();
            // The watcher enables OK for any non-empty text, so a name of only spaces, such as "
            // ", is trimmed and enrolled as an empty name.
            holder.mZoneName.setText(name.trim());
            holder.mZoneName.setVisibility(View.VISIBLE);
            enrollSensor(holder);
            mImm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(dialog1 -> {
            mOkButton = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
            mOkButton.setEnabled(false);
            // Prefilling with the row's current name fires the watcher, so OK starts enabled when
            // that name is non-empty.
            text.setText(holder.mZoneName.getText());
            Branding.getInstance().applyBranding(dialog);
        });

        dialog.show();
    }

    /**
     * Holds one row's views; mInputIndex is reassigned on every bind and read by the enroll task
     * to pick the slot.
     */
    static class AddZoneViewHolder extends RecyclerView.ViewHolder {

        public final TextView mZoneType;
        public final TextView mZoneName;
        public final ImageView mIcon;
        public final Button mEnroll;
        public InputIndex mInputIndex;

        public AddZoneViewHolder(View itemView) {
            super(itemView);

            mIcon = itemView.findViewById(R.id.zone_icon);
            mZoneType = itemView.findViewById(R.id.zone_type);
            mZoneName = itemView.findViewById(R.id.zone_name);
            mEnroll = itemView.findViewById(R.id.enroll);
        }
    }
}
