/*
 * Shows one chat conversation in a ChatKit message list and sends typed messages to the server.
 * The arguments give a device id and an optional event id. With an event id, the toolbar shows
 * that event's dialog, read from the shared EventChatsFragment map; without one, the toolbar is
 * hidden. Avatars are worked out off the main thread on the fragment's own executor. Each sent
 * message is posted in the background, built from the JSON reply and added at the newest end of
 * the list. onDestroy shuts the executor down.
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
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.telvilix.R;
import com.telvilix.branding.Branding;
import com.telvilix.network.remote.commands.AlulaRequest;
import com.telvilix.users.AccountUser;
import com.telvilix.util.AsyncTask;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.utils.DateFormatter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public class ChatFragment extends Fragment {

    /**
     * Package-private so GeneralChatFragment can set it as well.
     */
    String mDeviceId;

    private String mEventId;
    /**
     * A cached pool that runs both the avatar loaders and the send tasks; shutdownNow in onDestroy
     * interrupts work that is still running.
     */
    private final ThreadPoolExecutor mExecutor = AsyncTask.newCachedThreadPool();

    /**
     * Formats the dialog's creation time for the toolbar subtitle in the device's default time
     * zone, e.g. "Mar 04, 2:14:07 PM".
     */
    private final SimpleDateFormat mLocalFormatter = new SimpleDateFormat("MMM dd', 'h:mm:ss a");
    /**
     * Parses the server timestamps. The 'Z' is matched as literal text, so the zone comes only
     * from the UTC setting below.
     */
    private final SimpleDateFormat mUTCFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    {
        // The instance initializer runs during construction, so the formatter is in UTC before any
        // send task parses with it.
        mUTCFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    private MessagesListAdapter<IMessage> mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be absent. Then both ids stay null, which hides the toolbar and skips
        // adding the sender to a dialog.
        if (getArguments() != null) {
            mDeviceId = getArguments().getString("deviceId");
            mEventId = getArguments().getString("eventId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.chat_message_close_menu);
        // The close item pops the back stack at once, returning to whatever pushed this fragment.
        toolbar.setOnMenuItemClickListener(item -> {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
            return true;
        });

        if (TextUtils.isEmpty(mEventId)) {
            toolbar.setVisibility(View.GONE);
        } else {
            // Reads the dialog that EventChatsFragment loaded into its static map before opening
            // this fragment with that id.
            Dialog dialog = EventChatsFragment.sDialogs.get(mEventId);
            toolbar.setTitle(dialog.getDialogName());
            toolbar.setSubtitle(mLocalFormatter.format(dialog.getCreatedAt()));
            Branding.getInstance().applyBranding(toolbar);
        }

        // The adapter is keyed by the signed-in user's API id, so messages whose user has that id
        // show as outgoing.
        MessagesList messagesList = view.findViewById(R.id.messagesList);

        // Avatar urls are either "name:<text>" (letter avatar) or "res:<resource id>" (bitmap resource)
        mAdapter = new MessagesListAdapter<>(AccountUser.getSelf().getApiUserId(), (imageView, url, payload) -> new AsyncTask<Void, Drawable, Bitmap>(mExecutor) {
            // Letter avatars go out through publishProgress so onProgressUpdate sets them on the
            // UI thread, while a decoded resource bitmap is returned for onPostExecute.
            @Override
            protected Bitmap doInBackground(Void... voids) {
                Bitmap bitmap = null;
                TextDrawable td = null;
                if (TextUtils.isEmpty(url)) {
                    publishProgress(TextDrawable.builder().buildRound("?", ColorGenerator.MATERIAL.getRandomColor()));
                } else {
                    if (url.startsWith("name:")) {
                        // Only the first character after the prefix is drawn, e.g. "name:12345"
                        // shows "1". The color is keyed on the whole url, so the same url always
                        // gets the same color.
                        String name = url.substring(5, 6);
                        td = TextDrawable.builder().buildRound(name, ColorGenerator.MATERIAL.getColor(url));
                    } else if (url.startsWith("res:")) {
                        int id = Integer.parseInt(url.substring(4));

                        try {
                            bitmap = BitmapFactory.decodeResource(ChatFragment.this.getResources(), id);
                        } catch (Exception e) {
                            td = TextDrawable.builder().buildRound("?", ColorGenerator.MATERIAL.getRandomColor());
                        }
                    }
                    // For a "res:" url that decoded, td is still null here, so the view is cleared
                    // first and the bitmap arrives in onPostExecute. A url with neither prefix
                    // also ends here with null.
                    publishProgress(td);
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap means a letter avatar, or nothing, was already set through
                // progress.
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

        // Date headers show the time for today and month and day otherwise, e.g. "3:05 PM" versus
        // "Mar 4".
        mAdapter.setDateHeadersFormatter(date -> {
            if (DateFormatter.isToday(date)) {
                return DateFormatter.format(date, "h:mm a");
            } else {
                return DateFormatter.format(date, "MMM d");
            }
        });

        messagesList.setAdapter(mAdapter);

        MessageInput input = view.findViewById(R.id.input);
        // Returning true tells ChatKit the input was accepted, so the field is cleared while the
        // send runs in the background.
        input.setInputListener(x -> {
            new AsyncTask<Void, Void, Message>(mExecutor) {
                @Override
                protected Message doInBackground(Void... params) {
                    // An empty response yields no message, so nothing is added to the list.
                    String response = AlulaRequest.sendChatMessage(mDeviceId, mEventId, x.toString());
                    if (TextUtils.isEmpty(response)) {
                        return null;
                    }

                    try {
                        // The reply is read as data.id and data.attributes.dateCreated. The shown
                        // text is the locally typed text, not a server echo.
                        JSONObject jo = new JSONObject(response).getJSONObject("data");
                        String id = jo.getString("id");

                        Message message = new Message();
                        message.setId(id);
                        message.setEventId(mEventId);
                        message.setText(x.toString());

                        jo = jo.getJSONObject("attributes");
                        // Parsing is locked because tasks on the pool can run at the same time and
                        // SimpleDateFormat is not thread-safe.
                        synchronized (mUTCFormatter) {
                            message.setCreatedAt(mUTCFormatter.parse(jo.getString("dateCreated")));
                        }

                        // The sender is the current account. Its User is reused from the shared
                        // map, or added to it, so later loads find the same object.
                        id = AccountUser.getSelf().getApiUserId();
                        User user = EventChatsFragment.sUsers.get(id);
                        if (user == null) {
                            user = new User();
                            user.setId(id);
                            EventChatsFragment.sUsers.put(id, user);
                        }

                        // The name and avatar come from the User object's hash code. For example,
                        // hash 73 gives the name "73" and the avatar "name:73", drawn as "7".
                        user.setAvatar("name:" + user.hashCode());
                        user.setName(String.valueOf(user.hashCode()));
                        message.setUser(user);

                        // General chat has no event, so there is no dialog to join.
                        if (mEventId != null) {
                            EventChatsFragment.sDialogs.get(mEventId).addUser(user);
                        }

                        return message;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Message message) {
                    if (message == null) {
                        return;
                    }
                    // This runs on the UI thread; addToStart with scroll true places the message
                    // at the newest end and scrolls to it.
                    mAdapter.addToStart(message, true);
                }
            }.execute(true);

            return true;
        });
    }
}
