/*
 * Builds a single profile upload from three local sources: unsent profiles, unsent actions with
 * their queued, displayed, clicked and foreground flags and timestamps, and actions that recorded
 * errors. Each source is read under a lock and converted into one profile data object. There is no
 * early return, so a request is always posted and call always returns true, even when every source
 * is empty. The request also carries the current time, the stored cloud messaging token, and fixed
 * version and channel strings. It goes to postAnalytics under "profile" and "profile_data" with a
 * callback that receives all three raw lists.
 */
package app.sync2;

import analytics.storage.ActionDatabase;
import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import app.common.AppInfo;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.sync.upload.AnalyticsUploader;
import app.sync.upload.MultiSyncCallback;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileActionsReceived;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.profiles.ProfileReceived;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class ProfileTask implements Callable {

    public final AnalyticsUploader uploader;

    public ProfileTask(AnalyticsUploader uploader) {
        this.uploader = uploader;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call() {

        List<ProfileReceived> profilesSent;
        synchronized (SyncLocks.PROFILES) {
            profilesSent = new ProfileDatabase(uploader.context).getUnsentProfiles();
        }

        ApiUtils.isNotEmpty(profilesSent);

        ProfileData profileData = new ProfileData();
        // The profile list is stored as read, whether or not it has entries.
        profileData.setProfileReceivedList(profilesSent);
        List<ContainerAction> actionsSent;
        // Unsent actions and error actions are read in two separate blocks on SyncLocks.ACTIONS,
        // so the two snapshots are not taken together as one atomic read.
        synchronized (SyncLocks.ACTIONS) {
            actionsSent = new ActionDatabase(uploader.context).getUnsentActions();
        }

        List<ProfileActionsReceived> sentReceivedProfileActions = new ArrayList<>();

        if (ApiUtils.isNotEmpty(actionsSent)) {
            for (ContainerAction action : actionsSent) {
                // Both the received time and the action time are converted with
                // SdkDateUtils.formatMillis, as are the other timestamps in this payload.
                ProfileActionsReceived profileActionsReceived = new ProfileActionsReceived(
                        action.getActionId(),
                        action.isActionQueued(),
                        action.isActionDisplayed(),
                        action.isActionClicked(),
                        action.isActionForeground(),
                        SdkDateUtils.formatMillis(action.getReceivedTimestamp()),
                        SdkDateUtils.formatMillis(action.getActionTimestamp()));
                sentReceivedProfileActions.add(profileActionsReceived);
            }
        }
        // An empty list is still set when there are no actions, so the payload always has an
        // actions list.
        profileData.setProfileActionsList(sentReceivedProfileActions);

        List<ContainerAction> profileActionErrors;
        synchronized (SyncLocks.ACTIONS) {
            profileActionErrors = new ActionDatabase(uploader.context).getUnsentErrorActions();
        }
        List<ProfileError> sendActionErrors = new ArrayList<>();

        if (ApiUtils.isNotEmpty(profileActionErrors)) {
            for (ContainerAction action : profileActionErrors) {
                // Each error entry carries only the action id, its error value and the formatted
                // error timestamp.
                ProfileError profileError = new ProfileError(
                        action.getActionId(),
                        action.getActionError(),
                        SdkDateUtils.formatMillis(action.getErrorTimestamp()));
                sendActionErrors.add(profileError);
            }
        }
        profileData.setProfileErrorList(sendActionErrors);

        RequestServiceLayer requestServiceLayer = new RequestServiceLayer(uploader.frameworkData.getClientId(),
                uploader.frameworkData.getFrameworkId(),
                AppInfo.getAppLabel(uploader.context, uploader.frameworkData),
                AppInfo.getAppVersion(uploader.context),
                uploader.config.getConfigVersion(),
                uploader.config.getConfigRevision());


        requestServiceLayer.setProfileData(profileData);
        // This timestamp is the time the request was built, not a value read from storage.
        requestServiceLayer.setTimestamp(SdkDateUtils.formatMillis(System.currentTimeMillis()));
        // If no cloud messaging token has been stored, the empty-string default is sent.
        requestServiceLayer.setCloud_token(uploader.config.preferences.getString("CLOUD_MESSAGING_TOKEN", ""));
        requestServiceLayer.setCvcql_version("1.1.0");
        requestServiceLayer.setChannelType("GCM");

        // The callback gets the raw lists read from storage, not the converted payload entries,
        // including any lists that are empty.
        uploader.postAnalytics(requestServiceLayer,
                new MultiSyncCallback(uploader, profilesSent, actionsSent, profileActionErrors),
                "profile",
                "profile_data");

        return true;
    }
}
