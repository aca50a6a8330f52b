package com.telvilix.adapters.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.telvilix.R;
import com.telvilix.listeners.OnItemClickListener;
import com.telvilix.listeners.OnItemLongClickListener;

import org.json.JSONArray;

/**
 * Row for one scene: name, a summary line and the active switch. The adapter fills the scene's
 * ids, name and trigger/action id lists, which the switch sends back when toggled.
 */
public class SceneViewHolder extends BaseViewHolder {
    public final TextView mName;
    public final TextView mDetail;
    public final SwitchCompat mState;

    public String mDeviceId;
    public int mSceneId;
    public int mSceneAltId;
    public String mSceneName;
    public JSONArray mTriggers;
    public JSONArray mActions;

    public SceneViewHolder(View itemView, OnItemClickListener listener, OnItemLongClickListener longListener) {
        super(itemView, listener, longListener);
        mName = itemView.findViewById(R.id.name);
        mDetail = itemView.findViewById(R.id.description);
        mState = itemView.findViewById(R.id.state);
    }
}
