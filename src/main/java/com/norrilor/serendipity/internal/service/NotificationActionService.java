package com.norrilor.serendipity.internal.service;

import analytics.storage.ActionDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norrilor.serendipity.api.notification.SerendipityNotificationButton;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;

import java.util.List;

/**
 * Handles a tap on an SDK notification (click action 234) or on its first or second button (235,
 * 236): the action is marked clicked, the notification removed and the tapped deep link opened,
 * or the app when there is none.
 */
public class NotificationActionService extends IntentService {

    public NotificationActionService() {
        super("NotificationActionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getData() == null
                || !"com.norrilor.serendipity.INTENT_CLICK_NOTIFICATION_ACTION".equals(intent.getAction())) {
            return;
        }
        String actionId = intent.getData().getQueryParameter("EXTRA_SERENDIPITY_ACTION_ID");
        int click = intent.getIntExtra("click_action", 234);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(intent.getIntExtra("EXTRA_NOTIFICATION_ID", 0));
        if (!ApiUtils.isNotBlank(actionId)) {
            return;
        }
        ContainerAction action;
        synchronized (SyncLocks.DATABASE_LOCK) {
            ActionDatabase database = new ActionDatabase(this);
            action = database.getAction(actionId);
            if (action == null) {
                return;
            }
            database.markActioned(actionId, true, true);
        }
        String uri = action.getUri();
        List<SerendipityNotificationButton> buttons = action.getButtons();
        int button = click - 235;
        if (button >= 0 && buttons != null && button < buttons.size()) {
            uri = buttons.get(button).getUri();
        }
        Intent open = ApiUtils.isNotBlank(uri) ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open == null) {
            return;
        }
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(open);
        } catch (ActivityNotFoundException e) {
            // a link no installed app opens is dropped
        }
    }
}
