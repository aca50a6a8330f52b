/*
 * Shows one mixed list of cameras, devices, groups, scenes and zones from a single cursor whose
 * item_type column holds a string resource id naming each row's kind. The work goes to five
 * per-kind child adapters built in the constructor. swapCursor gives all of them the same cursor;
 * getItemViewType and onCreateViewHolder pick a child from the row kind, and onBindViewHolder
 * routes by the holder class that child returned. A section header starts wherever item_type
 * changes, so rows of one kind must be next to each other to share one header. Cursor swaps are
 * diffed with CursorDiffCallback, so RecyclerView gets item-level updates instead of a full
 * rebind.
 */
package com.telvilix.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.telvilix.R;
import com.telvilix.adapters.viewholders.BaseDeviceViewHolder;
import com.telvilix.adapters.viewholders.CameraViewHolder;
import com.telvilix.adapters.viewholders.CustomGroupViewHolder;
import com.telvilix.adapters.viewholders.SceneViewHolder;
import com.telvilix.adapters.viewholders.ZoneViewHolder;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;
import com.telvilix.users.HelixUser;
import com.telvilix.widgets.RecyclerSectionItemDecoration;

import java.util.concurrent.ThreadPoolExecutor;

public class GroupItemsCursorAdapter extends CursorRecyclerViewAdapter<RecyclerView.ViewHolder>
        implements RecyclerSectionItemDecoration.SectionCallback {
    public static final String TAG = "GroupItemsCursorAdapter";
    /**
     * Used only to turn an item_type resource id into section header text.
     */
    final Context mContext;
    /**
     * Each child adapter is used here only for its create and bind logic, and it receives the
     * shared cursor in swapCursor.
     */
    private final DevicesCursorAdapter mDevicesAdapter;
    private final CamerasCursorAdapter mCamerasCursorAdapter;
    private final GroupsCursorAdapter mGroupsCursorAdapter;
    private final ScenesCursorAdapter mScenesCursorAdapter;
    private final ZonesCursorAdapter mZonesCursorAdapter;

    public GroupItemsCursorAdapter(Context context,
                                   OnItemClickListener itemClickListener,
                                   OnItemLongClickListener itemLongClickListener,
                                   ThreadPoolExecutor threadPoolExecutor,
                                   Fragment callback) {
        mContext = context;
        // The cameras child is the only one that gets the executor and fragment, and it takes no
        // item click listener.
        mCamerasCursorAdapter = new CamerasCursorAdapter(context, itemLongClickListener, threadPoolExecutor, callback);
        mDevicesAdapter = new DevicesCursorAdapter(context, itemClickListener, itemLongClickListener);
        mGroupsCursorAdapter = new GroupsCursorAdapter(context, itemClickListener, itemLongClickListener);
        mScenesCursorAdapter = new ScenesCursorAdapter(context, itemClickListener, itemLongClickListener);
        mZonesCursorAdapter = new ZonesCursorAdapter(context, itemClickListener, itemLongClickListener);
    }

    /**
     * Only the devices and cameras children are refreshed; groups, scenes and zones have no
     * refresh step here.
     */
    public void forceRefresh() {
        mDevicesAdapter.forceRefresh();
        mCamerasCursorAdapter.forceRefresh();
    }

    public DevicesCursorAdapter getDevicesAdapter() {
        return mDevicesAdapter;
    }

    public GroupsCursorAdapter getGroupsCursorAdapter()
    {
        return this.mGroupsCursorAdapter;
    }
    /**
     * Builds a string key from a fixed per-kind prefix plus the row's identifying column, and
     * returns the key's hashCode so an id stays the same across cursors while its key does. For
     * example, a device row with _id 7 gives the key "2131952332-7". Cameras are keyed on
     * device_id_fkey and zones on zone_index.
     */
    @Override
    public long getItemId(int position) {
        String itemId = null;
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
        if (itemType == R.string.cameras) {
            itemId = "2131951905-"
                    + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
        } else if (itemType == R.string.zones) {
            itemId = "2131956639-"
                    + cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));
        } else if (itemType == R.string.devices) {
            itemId = "2131952332-"
                    + cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        } else if (itemType == R.string.scenes) {
            itemId = "2131956068-"
                    + cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
        } else if (itemType == R.string.groups) {
            itemId = "2131952734-"
                    + cursor.getString(cursor.getColumnIndexOrThrow("_id"));
        } else {
            // A row of unknown kind gets -1, which is RecyclerView.NO_ID.
            return -1;
        }
        return itemId.hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
        // The devices child picks the view type for device rows. It holds the same cursor from
        // swapCursor, so the position points to the same row.
        if (itemType == R.string.devices) {
            return mDevicesAdapter.getItemViewType(position);
        }
        // Every other kind uses its item_type resource id as the view type, and onCreateViewHolder
        // matches on that id.
        return itemType;
    }

    /**
     * A row starts a section when it is the first row or its item_type differs from the row above.
     * For example, kinds [cameras, cameras, scenes] give true, false, true. A null cursor, or a
     * position the cursor can't reach, gives false.
     */
    @Override
    public boolean isSection(int position) {
        if (position == 0) {
            return true;
        }
        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
            // Position is at least 1 here, so the row above always exists.
            cursor.moveToPosition(position - 1);
            int previousItemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
            return (itemType != previousItemType);
        }
        return false;
    }

    @Override
    public CharSequence getSectionHeader(int position) {

        Cursor cursor = getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
            // item_type must be a valid string resource id, or getString throws
            // Resources.NotFoundException.
            return mContext.getString(itemType);
        } else {
            return "";
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        // Routing is by holder class, not by view type, and the camera check runs before the
        // device check. A holder that matches none of the first four checks is cast to
        // ZoneViewHolder, and the cast throws ClassCastException if it is anything else.
        if (viewHolder instanceof CameraViewHolder) {
            mCamerasCursorAdapter.onBindViewHolder((CameraViewHolder) viewHolder, cursor);
        } else if (viewHolder instanceof BaseDeviceViewHolder) {
            mDevicesAdapter.onBindViewHolder((BaseDeviceViewHolder) viewHolder, cursor);
        } else if (viewHolder instanceof CustomGroupViewHolder) {
            mGroupsCursorAdapter.onBindViewHolder((CustomGroupViewHolder) viewHolder, cursor);
        } else if (viewHolder instanceof SceneViewHolder) {
            mScenesCursorAdapter.onBindViewHolder((SceneViewHolder) viewHolder, cursor);
        } else {
            mZonesCursorAdapter.onBindViewHolder((ZoneViewHolder) viewHolder, cursor);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Cameras pass their own view type on. Groups, zones and scenes are created with -1. Every
        // other value, including the device types from mDevicesAdapter.getItemViewType, goes to
        // the devices child.
        if (viewType == R.string.cameras) {
            return mCamerasCursorAdapter.onCreateViewHolder(parent, viewType);
        } else if (viewType == R.string.groups) {
            return mGroupsCursorAdapter.onCreateViewHolder(parent, -1);
        } else if (viewType == R.string.zones) {
            return mZonesCursorAdapter.onCreateViewHolder(parent, -1);
        } else if (viewType == R.string.scenes) {
            return mScenesCursorAdapter.onCreateViewHolder(parent, -1);
        } else {
            return mDevicesAdapter.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * Only the scenes child gets the user.
     */
    public void setHelixUser(HelixUser currentUser) {
        mScenesCursorAdapter.setHelixUser(currentUser);
    }

    /**
     * Pushes the flag to the devices and scenes children, then rebinds every row so each one shows
     * the new state.
     */
    public void setOnline(boolean isOnline) {
        mDevicesAdapter.setOnline(isOnline);
        mScenesCursorAdapter.setOnline(isOnline);
        notifyDataSetChanged();
    }

    /**
     * The children get the new cursor first, so their own position lookups read the same rows as
     * this adapter. The old cursor is returned without being closed, so closing it is up to the
     * caller.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        mCamerasCursorAdapter.setCursor(cursor);
        mDevicesAdapter.setCursor(cursor);
        mGroupsCursorAdapter.setCursor(cursor);
        mScenesCursorAdapter.setCursor(cursor);
        mZonesCursorAdapter.setCursor(cursor);

        final Cursor oldCursor = mCursor;
        mCursor = cursor;
        // getColumnIndexOrThrow throws when "_id" is missing, so a non-null cursor is always valid
        // here. A null cursor dispatches a full data set change.
        mDataValid = mCursor != null && mCursor.getColumnIndexOrThrow("_id") >= 0;
        if (mDataValid) {
            // DiffUtil.calculateDiff runs on the calling thread and reads both cursors through the
            // callback, so the old cursor must still be open at this point.
            DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new CursorDiffCallback(oldCursor, cursor));
            diffResult.dispatchUpdatesTo(this);
        } else {
            notifyDataSetChanged();
        }
        return oldCursor;
    }

    /**
     * Treats each cursor as a list of rows, and a null cursor counts as an empty list. For
     * example, swapping from null to a 5-row cursor is reported as 5 insertions.
     */
    private static class CursorDiffCallback extends DiffUtil.Callback {
        private final Cursor mOldCursor;
        private final Cursor mNewCursor;

        CursorDiffCallback(Cursor oldCursor, Cursor newCursor) {
            mOldCursor = oldCursor;
            mNewCursor = newCursor;
        }

        @Override
        public int getOldListSize() {
            if (mOldCursor == null) {
                return 0;
            } else {
                return mOldCursor.getCount();
            }
        }

        @Override
        public int getNewListSize() {
            if (mNewCursor == null) {
                return 0;
            } else {
                return mNewCursor.getCount();
            }
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            // A null cursor or an unreachable position never matches. Otherwise rows match when
            // their keys are equal ignoring case.
            if (mOldCursor == null ||
                    mNewCursor == null ||
                    !mOldCursor.moveToPosition(oldItemPosition) ||
                    !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }
            String oldId = getItemId(mOldCursor);
            String newId = getItemId(mNewCursor);
            return oldId.equalsIgnoreCase(newId);
        }

        /**
         * Most kinds also put device_id_fkey into the key. For example, a zone with device_id_fkey
         * "abc" and zone_index 2 gives "2131956639-abc-2". All rows of unknown kind share "NO_ID",
         * so they match one another.
         */
        public String getItemId(Cursor cursor) {
            String itemId = "";
            int itemType = cursor.getInt(cursor.getColumnIndexOrThrow("item_type"));
            if (itemType == R.string.cameras) {
                itemId = "2131951905-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey"));
            } else if (itemType == R.string.zones) {
                itemId = "2131956639-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndexOrThrow("zone_index"));
            } else if (itemType == R.string.devices) {
                itemId = "2131952332-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            } else if (itemType == R.string.scenes) {
                itemId = "2131956068-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey")) + "-"
                        + cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            } else if (itemType == R.string.groups) {
                itemId = "2131952734-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("device_id_fkey")) + "-"
                        + cursor.getString(cursor.getColumnIndexOrThrow("_id"));
            } else {
                itemId = "NO_ID";
            }
            return itemId;
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            if (mOldCursor == null ||
                    mNewCursor == null ||
                    !mOldCursor.moveToPosition(oldItemPosition) ||
                    !mNewCursor.moveToPosition(newItemPosition)) {
                return false;
            }
            // A different column count means the contents changed.
            if (mOldCursor.getColumnCount() != mNewCursor.getColumnCount()) {
                return false;
            }
            int colCount = mOldCursor.getColumnCount();
            for (int i = 0; i < colCount; i++) {
                String oldVal = mOldCursor.getString(i);
                String newVal = mNewCursor.getString(i);
                // Exactly one empty value, null or "", means the row changed. When both are empty
                // they count as equal, so null against "" matches but "" against "0" does not.
                if (TextUtils.isEmpty(oldVal) ^ TextUtils.isEmpty(newVal)) {
                    return false;
                }
                if (TextUtils.isEmpty(oldVal) || TextUtils.isEmpty(newVal)) {
                    continue;
                }
                // Both values are non-empty here, so they are compared exactly, case included.
                if (!oldVal.equals(newVal)) {
                    return false;
                }
            }
            return true;
        }
    }
}
