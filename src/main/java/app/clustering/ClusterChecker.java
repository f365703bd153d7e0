/*
 * Answers whether any stored cluster, optionally limited to one cluster type, carries a given tag.
 * containsTag picks its source from the allowed type names: both or neither means every cluster
 * from ClusterDatabase, read under SyncLocks.CLUSTERS, while exactly one means the store's
 * clusters of that type. It then scans each cluster's tags for an exact match.
 */
package app.clustering;

import app.storage.AppPreferences;
import analytics.storage.ClusterDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;

import android.content.Context;
import android.text.TextUtils;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;

import java.util.List;

/**
 * Determines if a cluster exists that contains the expected tag
 */

@SuppressWarnings("WeakerAccess")
public class ClusterChecker {

    /**
     * Holds the context and store that containsTag reads through.
     */
    public final ClusterProcessor processor;

    public ClusterChecker(final Context context, final AppPreferences store) {
        processor = new ClusterProcessor(context, store);
    }

    public boolean containsTag(final String tagValue, final List<String> allowedClusters) {

        // Entries must be the lower-case enum names to match, so ["proto"] selects PROTO only,
        // while ["PROTO"] matches neither type and so loads every cluster.
        final boolean allowsVanilla = allowedClusters.contains(Cluster.ClusterType.VANILLA.name().toLowerCase());
        final boolean allowsProto = allowedClusters.contains(Cluster.ClusterType.PROTO.name().toLowerCase());

        List<Cluster> allClusters;

        //Both types or neither load every cluster, otherwise only the allowed type
        if ((allowsVanilla && allowsProto) || (!allowsVanilla && !allowsProto)) {
            synchronized (SyncLocks.CLUSTERS) {
                allClusters = new ClusterDatabase(processor.context).getAllClusters();
            }
        } else {
            Cluster.ClusterType clusterType = allowsVanilla ? Cluster.ClusterType.VANILLA : Cluster.ClusterType.PROTO;
            allClusters = processor.store.getClustersByType(processor.context, clusterType);
        }

        allClusters.size();

        if (ApiUtils.isNotEmpty(allClusters)) {

            // The scan stops at the first cluster whose tags contain tagValue exactly, and
            // clusters with empty tags are skipped.
            for (Cluster cluster : allClusters) {
                List<String> tags = cluster.getTags();

                cluster.getLabel();
                tags.size();
                TextUtils.join(",", tags);

                //If we have a cluster with the required label then return true
                if (ApiUtils.isNotEmpty(tags) && tags.contains(tagValue)) { return true; }
            }
        }

        return false;
    }
}
