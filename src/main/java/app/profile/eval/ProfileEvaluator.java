/*
 * Sorts the given profiles so that dependencies come first, then gives each one a three-valued
 * membership result and stores it through the preferences. Membership stays INDETERMINATE while
 * any profile dependency is unresolved or any POI dependency is unprocessed; otherwise the query's
 * seven condition groups decide it. A second pass over every stored profile builds ad metadata and
 * a list of POI and tile pairs still to fetch, and that list is clustered and stored only when the
 * device is online and fetching is allowed.
 */
package app.profile.eval;

import app.clustering.ClusterProcessor;
import app.common.ConnectivityCheck;
import app.poi.fetch.PoiFetcher;
import app.profile.ProfileConditionEvaluator;
import app.profile.ProfileContext;
import app.storage.AppPreferences;
import app.network.ApiUtils;
import app.sync.upload.FrameworkManager;

import android.content.Context;
import android.util.Pair;

import com.norrilor.serendipity.internal.cvcql.parser.CvcqlCondition;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlQuery;
import com.norrilor.serendipity.internal.cvcql.parser.ProfileAnnotations;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProfileEvaluator {
    public final Context context;
    public final AppPreferences config;

    public ProfileEvaluator(Context context, AppPreferences config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Returns false without sorting or storing anything when ApiUtils.isNotEmpty rejects the list;
     * otherwise it returns true, whether or not a fetch ran.
     */
    public boolean evaluateProfiles(List<ContainerProfile> profiles) {

        if (!ApiUtils.isNotEmpty(profiles)) {
            return false;
        }

        // Sorts in place, so the caller's list is reordered. A profile that lists the other as a
        // dependency sorts after it, and otherwise profiles with fewer dependencies come first.
        Collections.sort(profiles, new Comparator<ContainerProfile>() {
            @Override
            public int compare(ContainerProfile profileA, ContainerProfile profileB) {
                // A direct dependency decides the order: if A lists B's name, compare returns 1
                // and A sorts after B. With A depending on [B] and B on [], B is evaluated first.
                boolean shouldSwap =
                        profileA.getProfileDependencies().contains(profileB.getProfileName());
                if (shouldSwap) {
                    return 1;
                }
                if (profileB.getProfileDependencies().contains(profileA.getProfileName())) {
                    return -1;
                }

                // Without a direct dependency, the profile with fewer dependencies comes first:
                // one with 1 dependency sorts ahead of one with 2.
                return Integer.compare(profileA.getProfileDependencies().size(),
                        profileB.getProfileDependencies().size());
            }
        });

        ProfileContext profileContext = new ProfileContext(context, config);

        // A single timestamp is shared by every profile in this run, so all of them carry the same
        // evaluation time.
        long timestamp = System.currentTimeMillis();

        for (ContainerProfile profile : profiles) {
            profile.setTimestamp(timestamp);
            CvcqlProfile cvcqlProfile = profile.getCvcqlProfile();
            ProfileAnnotations annotations = cvcqlProfile.getMetadata().getAnnotations();
            List<String> profileDependencies = annotations.getProfileDependencies();
            List<String> poiDependencies = annotations.getProfilePoiDependencies();

            // The result starts as TRUE and is lowered to INDETERMINATE or FALSE by the checks
            // below.
            ProfileTrilean profileBelongs = ProfileTrilean.TRUE;
            if (ApiUtils.isNotEmpty(profileDependencies)) {
                for (String profileDependency : profileDependencies) {
                    // Only an INDETERMINATE dependency blocks evaluation; a dependency that
                    // resolved to FALSE still lets this profile be evaluated.
                    if (profileContext.getBelongs(profileDependency)
                            .equals(ProfileTrilean.INDETERMINATE)) {
                        profileBelongs = ProfileTrilean.INDETERMINATE;
                        break;
                    }
                }
            }
            // The POI check is skipped once a profile dependency has already made the result
            // INDETERMINATE.
            if (!profileBelongs.equals(ProfileTrilean.INDETERMINATE)
                    && ApiUtils.isNotEmpty(poiDependencies)) {
                for (String poiDependency : poiDependencies) {
                    if (!profileContext.hasPoiProcessed(poiDependency)) {
                        profileBelongs = ProfileTrilean.INDETERMINATE;
                        break;
                    }
                }
            }
            // The seven condition groups are evaluated only when every dependency is settled;
            // otherwise INDETERMINATE is stored as is.
            if (!profileBelongs.equals(ProfileTrilean.INDETERMINATE)) {
                ProfileConditionEvaluator profileConditionEvaluator =
                        new ProfileConditionEvaluator(profileContext.context,
                                profileContext.settings);
                List<ProfileTrilean> trileanList = new ArrayList<>();
                CvcqlQuery query = cvcqlProfile.getQuery();
                List<CvcqlCondition> andList = query.getCvcqlAndList();
                ProfileTrilean belongsToAnd =
                        profileConditionEvaluator.evaluateAndList(andList);
                trileanList.add(belongsToAnd);

                List<CvcqlCondition> orList = query.getCvcqlOrList();
                ProfileTrilean belongsToOR =
                        profileConditionEvaluator.evaluateOrList(orList);
                trileanList.add(belongsToOR);

                ProfileTrilean belongsToNot =
                        profileConditionEvaluator.evaluateCondition(query.getCvcqlNot());
                trileanList.add(belongsToNot);

                ProfileTrilean belongsToBelongsTo =
                        profileConditionEvaluator.evaluateBelongsTo(query.getBelongsTo());
                trileanList.add(belongsToBelongsTo);

                ProfileTrilean belongsToHasVisited =
                        profileConditionEvaluator.evaluateHasVisited(query.getHasVisited());
                trileanList.add(belongsToHasVisited);

                ProfileTrilean belongsToAcornCode =
                        profileConditionEvaluator.evaluateAcornCode(query.getAcornCode());
                trileanList.add(belongsToAcornCode);

                ProfileTrilean belongsToLivesIn=
                        profileConditionEvaluator.evaluateLivesIn(query.getLivesIn());
                trileanList.add(belongsToLivesIn);

                // INDETERMINATE outranks FALSE, and TRUE is kept only if none of the seven results
                // is either. For example, [TRUE, FALSE, INDETERMINATE, TRUE, TRUE, TRUE, TRUE]
                // gives INDETERMINATE.
                if (trileanList.contains(ProfileTrilean.INDETERMINATE)) {
                    profileBelongs = ProfileTrilean.INDETERMINATE;
                } else if (trileanList.contains(ProfileTrilean.FALSE)) {
                    profileBelongs = ProfileTrilean.FALSE;
                }
            }

            profile.setBelongs(profileBelongs);
            // Each profile is stored as soon as it is evaluated, before the next one in sorted
            // order is handled.
            config.insertProfile(context, profile);
        }

        // Reads back every stored profile, not only the ones passed in, so profiles from earlier
        // runs also feed the metadata and the fetch list.
        List<ContainerProfile> allProfiles = config.getAllProfiles(context);
        // The same tile list serves as the full fetch set for every POI that has no entry yet.
        List<String> allTiles = new ClusterProcessor(context, config).collectQuadTrees(null);
        Map<String, String> adMetadata = new HashMap<>();
        List<Pair<String, List<String>>> poiTilesMapForFetching = new ArrayList<>();
        List<String> allPresentPois = new ArrayList<>();
        for (ContainerProfile c : allProfiles) {
            if (ProfileTrilean.TRUE.equals(c.isBelongs()) && c.getCvcqlProfile()
                    .getMetadata()
                    .getAnnotations()
                    .isExternal()) {
                // External profiles that belong are keyed by their metadata name with the string
                // "true".
                adMetadata.put(c.getCvcqlProfile().getMetadata().getName(), String.valueOf(true));
            }
            List<String> poiDependencies = c.getPoiDependencies();
            for (String poi : poiDependencies) {
                // allPresentPois removes duplicates, so a POI shared by several profiles is queued
                // at most once.
                if (!allPresentPois.contains(poi)) {
                    allPresentPois.add(poi);
                    if (!config.hasEntry(context, poi)) {
                        poiTilesMapForFetching.add(new Pair<>(poi, allTiles));
                    } else {
                        // The call receives a copy, so allTiles stays whole for later POIs. A POI
                        // is queued only when the returned list is not empty.
                        List<String> poiCachedTiles =
                                config.removeCachedTileIds(context, poi, new ArrayList<>(allTiles));
                        if (ApiUtils.isNotEmpty(poiCachedTiles)) {
                            poiTilesMapForFetching.add(new Pair<>(poi, poiCachedTiles));
                        }
                    }
                }
            }
        }

        int acornCode = config.getAcornCode();
        // A value of -1 means there is no acorn code, so the key is left out.
        if (acornCode != -1) {
            adMetadata.put("acorn_code", String.valueOf(acornCode));
        }
        config.addAdMetadata(adMetadata);

        if (ApiUtils.isNotEmpty(poiTilesMapForFetching)) {
            PoiFetcher poiFetcher = new PoiFetcher();
            // fetch only when online and fetching is permitted
            if (ConnectivityCheck.isConnected(context)
                    && (config.isPoiFetchAllowed() || FrameworkManager.isPoiFetchAllowed(context, config))) {
                poiFetcher.clusterAndStore(context, config, poiTilesMapForFetching);
            }
        }

        return true;
    }
}
