/*
 * Keeps the app's Android notification channels and channel groups in step with enabled features,
 * and posts or clears one grouped summary notification. On API 26 and later, channels and groups
 * are created, deleted and checked through NotificationManager; on earlier versions those calls
 * return without doing anything. The summary always uses the notification id R.string.app_name,
 * the group key app_name and the summary channel. maybeShowSummaryNotice first checks that
 * channel, then picks a Lollipop, Marshmallow or Nougat style by SDK level, and
 * maybeDismissSummaryNotice removes it again. Below Marshmallow, the summary depends on the
 * notification listener, and a counter in Persistence spaces out prompts to enable it.
 */
package com.telvilix.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvilix.App;
import com.telvilix.R;
import com.telvilix.activities.MainActivity;
import com.telvilix.services.NotificationService;
import com.telvilix.workers.NotificationDismissWorker;

import java.util.HashSet;

/**
 * Collection of utilities for easily manipulating common notifications.
 */
@SuppressWarnings({"WeakerAccess"})
public class NotificationUtils
{
    /**
     * Creates a notification channel.
     *
     * @param groupId The optional identifier of the channel group to assign to the channel.
     * @param channelId Channel identifier.
     * @param channelName Channel name.
     * @param importance Channel importance.
     */
    public static void createChannel(String groupId, String channelId, String channelName, int importance)
    {
        // Notification channels exist only from API 26, so older versions return here with nothing
        // created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        // NotificationChannel needs both an id and a name, so an empty value skips creation
        // without throwing.
        if (TextUtils.isEmpty(channelId) || TextUtils.isEmpty(channelName))
            return;

        NotificationManager notificationManager = App.getInstance().getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);

        // Public lockscreen visibility lets this channel's notifications show their content on a
        // secure lockscreen.
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // A null or empty groupId leaves the channel ungrouped, which is how createGroups
        // registers the summary channel.
        if (!TextUtils.isEmpty(groupId)) {
            // getNotificationChannelGroup exists only from API 28. On API 26 and 27 the group id
            // is set without checking that the group exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                NotificationChannelGroup group = notificationManager.getNotificationChannelGroup(groupId);
                
                // A missing group rebuilds the whole group set. That call ends by creating the
                // summary channel with a null group, so it never comes back into this branch.
                if (group == null)
                    createGroups();
            }

            // The group must be set before createNotificationChannel, because that call registers
            // the channel as configured at that moment.
            notificationChannel.setGroup(groupId);
        }
        
        notificationManager.createNotificationChannel(notificationChannel);
    }

    /**
     * Creates notification channel groups.
     */
    public static void createGroups()
    {
        // Channel groups also exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        Context context = App.getInstance();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        // The security group is created every time, while each of the other groups follows a flag
        // from Features.
        notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                context.getString(R.string.notif_channel_group_id_security),
                context.getString(R.string.notif_channel_group_name_security)));
        
        // When cameras are hidden, the video and doorbell groups are deleted instead, so groups
        // left from an earlier state disappear. Deleting a group also deletes the channels inside
        // it.
        if (Features.getInstance().showCameras()) {
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_video),
                    context.getString(R.string.notif_channel_group_name_video)));
            
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_doorbell),
                    context.getString(R.string.notif_channel_group_name_doorbell)));
        } else {
            notificationManager.deleteNotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_video));

            notificationManager.deleteNotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_doorbell));
        }

        // Home automation gets the same create-or-delete treatment, based on whether any system
        // uses it.
        if (Features.getInstance().doAnySystemsUseHomeAutomation()) {
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_ha),
                    context.getString(R.string.notif_channel_group_name_ha)));
        } else {
            notificationManager.deleteNotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_ha));
        }

        // Chat follows the same pattern, keyed on whether any system uses chat.
        if (Features.getInstance().doAnySystemsUseChat()) {
            notificationManager.createNotificationChannelGroup(new NotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_chat),
                    context.getString(R.string.notif_channel_group_name_chat)));
        } else {
            notificationManager.deleteNotificationChannelGroup(
                    context.getString(R.string.notif_channel_group_id_chat));
        }

        // The summary channel is created last, with no group and low importance, so posting or
        // updating the summary makes no sound. maybeShowSummaryNotice shows nothing unless this
        // channel exists and is enabled.
        createChannel(null,
                context.getString(R.string.notif_channel_id_summary),
                context.getString(R.string.notif_channel_name_summary),
                NotificationManager.IMPORTANCE_LOW);
    }

    /**
     * Deletes the notification channel with the specified identifier {@code channelId}.
     *
     * @param channelId The identifier of the notification channel to delete.
     */
    public static void deleteChannel(String channelId)
    {
        // On API 26 and later this removes the channel together with the notifications posted to
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        App.getInstance().getSystemService(NotificationManager.class).deleteNotificationChannel(channelId);
    }

    /**
     * Deletes notification channels from the notification manager.
     */
    public static void deleteChannels()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = App.getInstance().getSystemService(NotificationManager.class);

        // Every channel the app owns is removed, including the summary channel. After that,
        // isChannelEnabled returns false for each removed channel until it is created again.
        for (NotificationChannel channel: notificationManager.getNotificationChannels())
            notificationManager.deleteNotificationChannel(channel.getId());
    }

    /**
     * Deletes notification channel groups and channels from the notification manager.
     */
    public static void deleteChannelsAndGroups()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;

        NotificationManager notificationManager = App.getInstance().getSystemService(NotificationManager.class);

        // Channels go first, then the group pass removes the group entries themselves.
        for (NotificationChannel channel: notificationManager.getNotificationChannels())
            notificationManager.deleteNotificationChannel(channel.getId());

        for (NotificationChannelGroup channelGroup: notificationManager.getNotificationChannelGroups())
            notificationManager.deleteNotificationChannelGroup(channelGroup.getId());
    }

    /**
     * Dismisses the summary notification on Android Oreo and later when it is the only visible
     * notification and has no text lines.
     */
    private static void dismissNougatSummary()
    {
        // Only reached on API 26 and later, where Notification.getChannelId is available.
        Context context = App.getInstance();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

        // The summary is removed only when it is the lone active notification. If any other
        // notification is showing, nothing is cancelled.
        if (notifications.length == 1) {
            StatusBarNotification activeNotification = notifications[0];
            String channelId = context.getString(R.string.notif_channel_id_summary);

            // The summary is recognised by its fixed notification id, R.string.app_name, which is
            // reused as a stable int.
            if (activeNotification.getId() != R.string.app_name)
                return;

            Notification notification = activeNotification.getNotification();

            if (notification != null) {
                String notifChannelId = notification.getChannelId();

                // A notification with no channel id cannot be the summary, so it is left alone.
                if (TextUtils.isEmpty(notifChannelId))
                    return;

                // For example, a lone summary posted by showNougatStyle carries no
                // EXTRA_TEXT_LINES and is cancelled. A lone inbox summary that still has lines
                // stays.
                if (notifChannelId.equals(channelId)) {
                    //noinspection ConstantConditions
                    CharSequence[] textLines = (CharSequence[])notification
                            .extras.get(NotificationCompat.EXTRA_TEXT_LINES);

                    // A missing extra and an empty array are both treated as having no lines.
                    if (textLines == null || textLines.length == 0)
                        notificationManager.cancel(R.string.app_name);
                }
            }
        }
    }

    /**
     * Dismisses the summary notification for versions of Android prior to Oreo.
     */
    private static void dismissSummary()
    {
        // Before Oreo, the active notifications are not examined; the summary id is cancelled
        // outright.
        NotificationManager notificationManager = (NotificationManager)App.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(R.string.app_name);
    }

    /**
     * Returns whether the specified notification channel {@code channelId} is enabled.
     *
     * @param channelId The channel identifier.
     * @return Returns {@code true} if the notification channel is enabled.
     *      Returns {@code false} if the notification channel is disabled.
     */
    public static boolean isChannelEnabled(String channelId)
    {
        // Uses the application singleton, so this works without a caller context.
        Context context = App.getInstance();

        // Below API 26 there are no channels, so the app-wide notification switch answers for any
        // channelId, even an empty one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            return notificationManager.areNotificationsEnabled();
        }

        // On API 26 and later, an empty id counts as disabled and is never looked up.
        if (TextUtils.isEmpty(channelId))
            return false;

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        // Returns null for an id that was never created or has been deleted, for example after
        // deleteChannels.
        NotificationChannel notificationChannel = notificationManager.getNotificationChannel(channelId);

        //noinspection SimplifiableIfStatement
        if (notificationChannel == null)
            return false;

        // A channel the user has blocked reports IMPORTANCE_NONE. Any other importance level
        // counts as enabled.
        return notificationChannel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns whether the notification service is running.
     *
     * @return Returns {@code true} if the notification service is running.
     *      Returns {@code false} if the notification service is not running.
     */
    public static boolean isNotificationServiceRunning()
    {
        // This secure setting lists enabled notification listener components as one
        // colon-separated string, and it can be null.
        String enabledListeners = Settings.Secure.getString(
                App.getInstance().getContentResolver(), "enabled_notification_listeners");

        // The result is true when the package name appears anywhere in that string.
        return enabledListeners != null && enabledListeners.contains(
                App.getInstance().getPackageName());
    }

    /**
     * Attempts to dismiss summary notification.
     */
    public static void maybeDismissSummaryNotice()
    {
        // API 26 and later checks channel and text lines before cancelling; older versions cancel
        // the summary id directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            dismissNougatSummary();
        else
            dismissSummary();
    }

    /**
     * Only shows the summary notice if the notification channel is enabled. Below Marshmallow,
     * ensures the system notification service is running prior to showing the summary notice.
     * If the notification service is not running and the suggest preference is enabled, the
     * user will periodically be notified to enable the service.
     * 
     * @param contentText A localized summary of the notification content.
     *      If multiple, distinct are visible it will default to this.
     */
    public static void maybeShowSummaryNotice(String contentText)
    {
        Context context = App.getInstance();

        // With the summary channel disabled, nothing is shown and the suggestion counter does not
        // move.
        if (!NotificationUtils.isChannelEnabled(context.getString(R.string.notif_channel_id_summary))) {
            return;
        }

        // From Nougat, the system bundles grouped notifications under a bare summary, so
        // contentText is not used here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            showNougatStyle();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Marshmallow reads active notifications straight from NotificationManager and builds
            // the inbox lines itself.
            showMarshmallowStyle(contentText);
        } else {
            // Before Marshmallow, active notifications come from NotificationService, so the
            // listener must be enabled before a summary can be built.
            if (isNotificationServiceRunning()) {
                showLollipopStyle();
                return;
            }

            // For example, a stored count of 18 saves 19. The next call reaches 20, which is
            // divisible by 20, so it broadcasts and saves 0. The prompt therefore fires every
            // twentieth call while the listener stays off.
            if (Persistence.getShouldSuggest()) {
                int count = Persistence.getNotifCount() + 1;

                if (count % 20 == 0) {
                    // A local broadcast reaches only receivers registered inside this app's
                    // process.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(
                            new Intent("ACTION_ENABLE_NOTIF_LISTENER"));

                    count = 0;
                }

                Persistence.saveNotifCount(count);
            }
        }
    }

    /**
     * Schedules notification dismissal based on tag and notification id
     *
     * @param tag Optional tag for the notification.
     * @param id ID for the notification.
     */
    public static void scheduleAutoDismiss(String tag, int id)
    {
        // Dismissal timing and cancellation are handled by the worker; a null tag is passed
        // through unchanged.
        NotificationDismissWorker.enqueueWork(tag, id);
    }

    /**
     * Shows the Lollipop summary notification. Will only show the notification if at least two
     * unique notifications are visible.
     */
    private static void showLollipopStyle()
    {
        Context context = App.getInstance();
        NotificationManager notificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        String group = context.getString(R.string.app_name);
        HashSet<String> contentTitles = new HashSet<>();

        // getActiveNotifications needs API 23, so this path takes its list from the listener
        // service instead.
        for (StatusBarNotification activeNotification: NotificationService.getNotifications()) {
            // The summary itself is skipped. Titles go into a set, so notifications with the same
            // title count once.
            if (activeNotification.getId() != R.string.app_name)
                contentTitles.add(activeNotification.getNotification().extras
                        .getString(NotificationCompat.EXTRA_TITLE));
        }

        // For example, two notifications both titled the same give one entry, so any existing
        // summary is cancelled and nothing is posted.
        if (contentTitles.size() < 2) {
            notificationManager.cancel(R.string.app_name);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.notif_channel_id_summary));

        Intent contentIntent = new Intent(context, MainActivity.class);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every summary share one PendingIntent that
        // is updated in place. From API 31 a mutability flag is required, so FLAG_MUTABLE is added
        // there.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // The summary text and the badge number both come from the count of distinct titles.
        String contentText = context.getString(R.string.number_of_recent_events, contentTitles.size());

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();

        style.setSummaryText(contentText);

        // HashSet iteration order is unspecified, so the inbox lines can appear in any order.
        for (String contentTitle: contentTitles)
            style.addLine(contentTitle);

        builder.setContentTitle(context.getString(R.string.summary_notifications_title, group))
                .setContentText(contentText)
                .setContentIntent(pendingIntent) 
                .setSmallIcon(R.drawable.ic_notif)
                .setGroup(group)
                .setGroupSummary(true)
                .setShowWhen(false)
                .setNumber(contentTitles.size())
                .setStyle(style);

        builder.setCategory(Notification.CATEGORY_EVENT);
        
        Notification notification = builder.build();

        // Posting under the fixed id replaces any summary already showing instead of adding a
        // second one.
        notificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Shows the Marshmallow summary notification. Will only show the notification if at least
     * two distinct notifications are visible.
     *
     * @param contentText A localized summary of the notification content.
     *      If multiple, distinct are visible it will default to this.
     */
    private static void showMarshmallowStyle(String contentText)
    {
        Context context = App.getInstance();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String group = context.getString(R.string.app_name);
        HashSet<String> contentTitles = new HashSet<>();
        // getActiveNotifications requires API 23, which is why this style is used only from
        // Marshmallow.
        StatusBarNotification[] activeNotifications = notificationManager
                .getActiveNotifications();

        // For a grouped notification other than the summary, contentText becomes its title. For
        // the current summary, its inbox lines are carried into the set.
        for (StatusBarNotification activeNotification: activeNotifications) {
            if (group.equals(activeNotification.getNotification().getGroup())
                    && activeNotification.getId() != R.string.app_name)
                contentText = activeNotification.getNotification().extras.getString(
                        NotificationCompat.EXTRA_TITLE);
            else if (group.equals(activeNotification.getNotification().getGroup())
                    && activeNotification.getId() == R.string.app_name) {

                //noinspection ConstantConditions
                CharSequence[] textLines = (CharSequence[])activeNotification
                        .getNotification().extras.get(NotificationCompat.EXTRA_TEXT_LINES);

                if (textLines != null && textLines.length > 0)
                    for (CharSequence textLine: textLines)
                        contentTitles.add(textLine.toString());
            }

            // Runs once per active notification, including ones outside the group. For example,
            // with the parameter X and the active list [summary with lines A and B, grouped
            // notification titled C], the set becomes {A, B, X, C}.
            contentTitles.add(contentText);
        }

        // Fewer than two distinct entries cancels the existing summary instead of posting one.
        if (contentTitles.size() < 2) {
            notificationManager.cancel(R.string.app_name);
            return;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.notif_channel_id_summary));

        Intent contentIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        
        // The count includes contentText, because contentText is still in the set at this point.
        String summaryText = context.getString(R.string.number_of_recent_events, contentTitles.size());

        NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        
        style.setSummaryText(summaryText);
        // The last title seen, or the parameter if none was seen, goes on the first line. Removing
        // it from the set keeps it from appearing twice.
        style.addLine(contentText);
        
        contentTitles.remove(contentText);

        for (String contentTitle: contentTitles)
            style.addLine(contentTitle);

        builder.setContentTitle(context.getString(R.string.summary_notifications_title, group))
                .setContentText(summaryText)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setGroup(group)
                .setGroupSummary(true)
                .setNumber(contentTitles.size() + 1)
                .setShowWhen(false)
                .setStyle(style);

        builder.setCategory(Notification.CATEGORY_EVENT);

        Notification notification = builder.build();
        
        notificationManager.notify(R.string.app_name, notification);
    }

    /**
     * Shows the Nougat summary notification.
     */
    private static void showNougatStyle()
    {
        // This is the only style with no inbox lines, number or content text; the system lists the
        // group's children under the summary.
        Context context = App.getInstance();
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String group = context.getString(R.string.app_name);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.notif_channel_id_summary));

        Intent contentIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, contentIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentTitle(context.getString(R.string.summary_notifications_title, group))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notif)
                .setGroup(group)
                .setGroupSummary(true)
                .setShowWhen(false);

        builder.setCategory(Notification.CATEGORY_EVENT);

        Notification notification = builder.build();
        
        // Posting under the same fixed id means dismissNougatSummary can later find this summary,
        // with no text lines, and cancel it.
        notificationManager.notify(R.string.app_name, notification);
    }

    private NotificationUtils()
    {
        // Private constructor to prevent instantiation.
    }
}
