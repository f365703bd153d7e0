package app.profile.eval;

import analytics.storage.ProfileDatabase;
import analytics.storage.SyncLocks;
import app.common.ConnectivityCheck;
import app.common.SdkDateUtils;
import app.network.ApiUtils;
import app.storage.AppPreferences;
import app.sync.upload.FrameworkManager;
import app.webapi.WebApiClient;

import android.content.Context;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileParent;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseProfiles;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

/**
 * Matches the user against the profile definitions: the current definitions are downloaded when
 * possible, otherwise the stored profiles that have not expired are evaluated again.
 */
public class ProfileNameMatcher {
    public final Context context;
    public final AppPreferences store;

    public ProfileNameMatcher(Context context, AppPreferences store) {
        this.context = context;
        this.store = store;
    }

    /**
     * The stored result of the profile with this name; INDETERMINATE when it is not known.
     */
    public ProfileTrilean evaluateName(String groupName) {
        synchronized (SyncLocks.PROFILE_LOCK) {
            return new ProfileDatabase(context).findBelongs(groupName);
        }
    }

    public void match() {
        if (!store.isFrameworkRegistered() || !store.isUserConsentGranted()) {
            return;
        }
        List<ContainerProfile> profiles = fetchDefinitions();
        if (profiles == null) {
            profiles = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (ContainerProfile profile : store.getAllProfiles(context)) {
                if (profile.getExpiry() > now) {
                    profiles.add(profile);
                }
            }
        }
        new ProfileEvaluator(context, store).evaluateProfiles(profiles);
    }

    /**
     * Returns null when the definitions could not be downloaded.
     */
    private List<ContainerProfile> fetchDefinitions() {
        if (!ConnectivityCheck.isConnected(context) || store.isLockedDown()
                || (!store.isTokenValid() && !FrameworkManager.reauthenticate(context, store))) {
            return null;
        }
        FrameworkData data = store.getFrameworkData();
        int status;
        try {
            Response<ResponseProfiles> response = WebApiClient.getInstance(store).webApi
                    .getProfiles(data.getAuthenticationToken(), data.getClientId(), data.getFrameworkId(), "1.1.0").execute();
            if (response.isSuccessful()) {
                List<ContainerProfile> profiles = new ArrayList<>();
                List<CvcqlProfileParent> parents = response.body() == null ? null : response.body().getCvcqlProfileParentList();
                if (ApiUtils.isNotEmpty(parents)) {
                    for (CvcqlProfileParent parent : parents) {
                        profiles.add(new ContainerProfile(parent.getCvcqlProfile(), ProfileTrilean.INDETERMINATE));
                    }
                }
                return profiles;
            }
            status = response.code();
            store.setLockDownExpiry(21600L);
        } catch (IOException e) {
            status = 499;
        }
        store.updateJourneyEvent(context, SdkDateUtils.getDayOfYear(System.currentTimeMillis()),
                new Gson().toJson(new APIError("profiles", status, SdkDateUtils.formatMillis(System.currentTimeMillis()), 1), APIError.class));
        return null;
    }
}
