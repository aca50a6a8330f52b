/*
 * Lists the chat topics for a device as ChatKit dialogs, one per event, and opens a ChatFragment
 * for the tapped one. On each resume a DialogsTask fetches the topics page by page, then the
 * latest message of each topic. The results fill three static maps of dialogs, messages and users
 * keyed by id; ChatFragment reads the same maps, and onDestroy clears them. A local System user
 * authors each dialog's first message, an "observed" line built from the event time. In demo mode
 * the task returns a prepared list instead of calling the server.
 */
package com.telvilix.fragments.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.util.AsyncTask;
import com.telvilix.util.Demo;
import com.stfalcon.chatkit.commons.models.IDialog;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.dialogs.DialogsList;
import com.stfalcon.chatkit.dialogs.DialogsListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventChatsFragment extends Fragment {

    /**
     * Random for each process, so it is stable while the class is loaded and unlike any server id.
     */
    private static final String SYSTEM_USER_ID = UUID.randomUUID().toString();
    /**
     * Concurrent maps, because the background task writes them while the UI thread and
     * ChatFragment read them.
     */
    public static final ConcurrentHashMap<String, Dialog> sDialogs = new ConcurrentHashMap<>();
    /**
     * Keyed by message id; a topic's System message uses the topic id itself as its key.
     */
    public static final ConcurrentHashMap<String, Message> sMessages = new ConcurrentHashMap<>();
    public static final ConcurrentHashMap<String, User> sUsers = new ConcurrentHashMap<>();

    private String mDeviceId;
    private DialogsListAdapter<IDialog<IMessage>> mAdapter;
    /**
     * Kept so a running load can be cancelled on resume or on destroy.
     */
    private DialogsTask mDialogsTask;
    private final ThreadPoolExecutor mExecutor = AsyncTask.newCachedThreadPool();

    private final SimpleDateFormat mShortFormatter = new SimpleDateFormat("h:mm:ss a");
    private final SimpleDateFormat mUTCFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    private Date parseUTC(String text) throws ParseException {
        // Locked because parsing runs on pool threads and SimpleDateFormat is not thread-safe.
        synchronized (mUTCFormatter) {
            return mUTCFormatter.parse(text);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mDeviceId = getArguments().getString("deviceId");
        }

        // Set in onCreate, before onResume starts the first task that parses with it.
        mUTCFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        // The System user is registered again on each creation, since onDestroy clears the user
        // map.
        User user = new User();
        String id = SYSTEM_USER_ID;
        user.setId(id);
        user.setAvatar("name:System");
        user.setName("System");
        sUsers.put(id, user);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_chats, container, false);
    }

    @Override
    public void onDestroy() {
        if (mDialogsTask != null) {
            // Cancelling also stops the parse loops early, since they check isCanceled between
            // entries.
            mDialogsTask.cancel(true);
        }
        mExecutor.shutdownNow();

        // Drops all loaded topics, messages and users, so the next instance loads everything
        // again.
        sDialogs.clear();
        sMessages.clear();
        sUsers.clear();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume cancels any running load and starts a new one, so coming back from a chat
        // refreshes the list.
        if (mDialogsTask != null) {
            mDialogsTask.cancel(true);
        }
        mDialogsTask = new DialogsTask();
        mDialogsTask.execute(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        DialogsList dialogsList = view.findViewById(R.id.convoList);

        // Avatar urls are either "name:<text>" (letter avatar) or "res:<resource id>" (bitmap resource)
        mAdapter = new DialogsListAdapter<>(R.layout.list_item_dialog, (imageView, url, payload) -> new AsyncTask<Void, Drawable, Bitmap>(mExecutor) {
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                TextDrawable td = null;
                if (TextUtils.isEmpty(url)) {
                    publishProgress(TextDrawable.builder().buildRound("?", ColorGenerator.MATERIAL.getRandomColor()));
                } else {
                    if (url.startsWith("name:")) {
                        // The letter is upper-cased, e.g. "name:fire alarm" shows "F".
                        String name = url.substring(5, 6).toUpperCase();
                        td = TextDrawable.builder().buildRound(name, ColorGenerator.MATERIAL.getColor(url));
                    } else if (url.startsWith("res:")) {
                        int id = Integer.parseInt(url.substring(4));

                        try {
                            bitmap = BitmapFactory.decodeResource(EventChatsFragment.this.getResources(), id);
                        } catch (Exception e) {
                            td = TextDrawable.builder().buildRound("?", ColorGenerator.MATERIAL.getRandomColor());
                        }
                    }
                    publishProgress(td);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap == null) {
                    return;
                }

                imageView.setImageBitmap(bitmap);
            }

            @Override
            protected void onProgressUpdate(Drawable... values) {
                if (values == null) {
                    imageView.setImageDrawable(null);
                } else {
                    imageView.setImageDrawable(values[0]);
                }
            }
        }.execute(true));

        // Stable ids let the list keep rows matched to dialogs when setItems replaces the items.
        mAdapter.setHasStableIds(true);
        mAdapter.setDatesFormatter(date -> {
            if (DateFormatter.isToday(date)) {
                return DateFormatter.format(date, "h:mm a");
            } else {
                return DateFormatter.format(date, "MMM d");
            }
        });
        // Opens the tapped topic's chat in chat_frame, replacing this list and adding a back stack
        // entry that ChatFragment's close item pops. commitAllowingStateLoss lets the commit run
        // even after state was saved.
        mAdapter.setOnDialogClickListener(dialog -> {
            Bundle b = new Bundle();
            b.putString("deviceId", mDeviceId);
            b.putString("eventId", dialog.getId());

            Fragment f = new ChatFragment();
            f.setArguments(b);

            getActivity().getSupportFragmentManager().beginTransaction().
                    replace(R.id.chat_frame, f).addToBackStack("device-chat").commitAllowingStateLoss();
        });

        dialogsList.setAdapter(mAdapter);

        // Shows what the static maps already hold, so a recreated view lists cached dialogs before
        // the task returns.
        ArrayList<IDialog<IMessage>> dialogs = new ArrayList<>(sDialogs.values());
        if (dialogs.size() > 1) {
            // Newest last message first, since o2 is compared to o1. For example, 10:05 sorts
            // above 09:30.
            Collections.sort(dialogs, (o1, o2) -> o2.getLastMessage().getCreatedAt().compareTo(o1.getLastMessage().getCreatedAt()));
        }
        mAdapter.setItems(dialogs);
    }

    private class DialogsTask extends AsyncTask<Void, Void, ArrayList<IDialog<IMessage>>> {

        DialogsTask() {
            super(EventChatsFragment.this.mExecutor);
        }

        @Override
        protected ArrayList<IDialog<IMessage>> doInBackground(Void... voids) {
            // The demo list bypasses both the server and the static maps.
            if (App.sDemoMode) {
                return Demo.createDialogList();
            }

            // Topics are loaded first, so every dialog exists before its last message is
            // requested.
            processTopics(AlulaRequest.getChatTopics(mDeviceId));
            for (Dialog dialog : sDialogs.values()) {
                processMessage(dialog, AlulaRequest.getLastChatMessageForTopic(mDeviceId, dialog.getId()));
            }

            ArrayList<IDialog<IMessage>> dialogs = new ArrayList<>(sDialogs.values());
            if (dialogs.size() > 1) {
                Collections.sort(dialogs, (o1, o2) -> o2.getLastMessage().getCreatedAt().compareTo(o1.getLastMessage().getCreatedAt()));
            }
            return dialogs;
        }

        @Override
        protected void onPostExecute(ArrayList<IDialog<IMessage>> dialogs) {
            // Runs on the UI thread and replaces the adapter's items with the sorted list.
            mAdapter.setItems(dialogs);
        }

        /**
         * Reads a data array of messages. Ids already in sMessages are skipped entirely, so a
         * repeated fetch leaves known messages unchanged.
         */
        private void processMessage(Dialog dialog, String text) {
            if (TextUtils.isEmpty(text)) {
                return;
            }

            try {
                JSONObject jo = new JSONObject(text);
                JSONArray ja = jo.getJSONArray("data");
                for (int i = 0; i < ja.length() && !isCanceled(); i++) {
                    jo = ja.getJSONObject(i);

                    String id = jo.getString("id");
                    Message message = sMessages.get(id);
                    if (message == null) {
                        message = new Message();
                        message.setId(id);
                        message.setEventId(dialog.getId());

                        jo = jo.getJSONObject("attributes");
                        message.setText(jo.getString("message"));

                        message.setCreatedAt(parseUTC(jo.getString("dateCreated")));

                        String userId = jo.getString("createdBy");
                        User user = sUsers.get(userId);
                        if (user == null) {
                            user = new User();
                            user.setId(userId);
                            sUsers.put(userId, user);
                        }

                        // The display name and letter come from the User object's hash code, as in
                        // ChatFragment, not from the createdBy value.
                        user.setAvatar("name:" + user.hashCode());
                        user.setName(String.valueOf(user.hashCode()));
                        message.setUser(user);

                        dialog.addUser(user);

                        sMessages.put(id, message);

                        // Only the array's first entry becomes the dialog's last message, and only
                        // when that message was not already known.
                        if (i == 0) {
                            dialog.setLastMessage(message);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Builds one dialog for each new topic id. Dialogs already in the map are left as they
         * are, so their names and times are not refreshed.
         */
        private void processTopics(String text) {
            if (TextUtils.isEmpty(text)) {
                return;
            }

            try {
                // Each page recurses into the page named by links.next. The chain ends on an empty
                // response, or when a missing field throws and the exception is caught below.
                JSONObject root = new JSONObject(text);
                JSONArray ja = root.getJSONArray("data");
                // Stops between entries once the task is cancelled.
                for (int i = 0; i < ja.length() && !isCanceled(); i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    String id = jo.getString("id");
                    Dialog dialog = sDialogs.get(id);

                    if (dialog == null) {
                        dialog = new Dialog();
                        dialog.setId(id);

                        // The System user is the first member of every new dialog.
                        dialog.addUser(sUsers.get(SYSTEM_USER_ID));

                        jo = jo.getJSONObject("attributes");
                        String topic = jo.getString("signalEventDescription");
                        dialog.setDialogName(topic);
                        // The dialog photo uses the topic text, so its avatar shows the
                        // description's first character.
                        dialog.setDialogPhoto("name:" + topic);

                        Date createdAt = parseUTC(jo.getString("dateEntered"));
                        dialog.setCreatedAt(createdAt);

                        Message message = sMessages.get(id);
                        if (message == null) {
                            message = new Message();
                            // The first message puts the event time in short local form, e.g.
                            // "2:14:07 PM", into the observed string resource.
                            message.setText(App.getInstance().getString(R.string.observed, mShortFormatter.format(createdAt)));
                            message.setId(id);
                            message.setUser(sUsers.get(SYSTEM_USER_ID));
                            message.setEventId(id);
                            message.setCreatedAt(createdAt);
                            sMessages.put(id, message);
                            dialog.setLastMessage(message);
                        }

                        sDialogs.put(id, dialog);
                    }
                }
                // Follow the pagination link to load the next page of topics
                processTopics(AlulaRequest.handleNextLink("https://api.monitoring.example" + root.getJSONObject("links").optString("next")));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
