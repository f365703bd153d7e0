/*
 * Fetches geo-spatial classification data for a map tile, then resolves a postcode to set the
 * user's stored postcode, acorn code and district. classifyClusters starts from the cluster held
 * by AppPreferences and classifyLocation from a given point; both build a quad-tree tile key with
 * 14, ask ClassificationDatabase which tiles are still needed, download missing ones through
 * FrameworkManager and insert one ContainerClassification per postcode. They then hand off to
 * classifyCentroid or lookupPostcode, which reverse-geocode a single address with Android's
 * Geocoder and copy the matching stored classification into preferences. Database calls are
 * serialised on SyncLocks.CLASSIFICATIONS.
 */
package app.ralderen;

import app.poi.fetch.PoiFetcher;
import app.sync.upload.FrameworkManager;
import app.storage.AppPreferences;
import analytics.storage.ClassificationDatabase;
import analytics.storage.SyncLocks;
import app.network.ApiUtils;
import app.common.AppConstants;
import app.common.GeoHash;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Pair;

import com.norrilor.serendipity.internal.dbscan.apache.Cluster;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRalderen;
import com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen.SeiPostcode;
import com.norrilor.serendipity.internal.servicelayer.serialisable.ralderen.SeiTile;
import com.norrilor.serendipity.internal.storage.model.ContainerClassification;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Classifies locations and clusters
 */

public class RalderenClassifier {
    /**
     * Used to build each Geocoder and ClassificationDatabase and passed to the store and fetch
     * calls.
     */
    public final Context context;
    /**
     * Supplies the stored cluster, the stored classification lookup and the preferences that the
     * geocoding methods write to.
     */
    public final AppPreferences store;

    public RalderenClassifier(final Context context, final AppPreferences store) {
        this.context = context;
        this.store = store;
    }


    /**
     * Classifies the stored cluster geo-spatially, using the tile that holds the cluster
     * Using the quad tree string we see if we already have the geo-spatial information required in the database
     * If not, then we must download the tile and populate the database from the response contents
     *
     * @return true if there were no errors classifying the cluster
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean classifyClusters() {
        // Only the single cluster held by the store is classified; with none stored the method
        // returns false without any database or network work.
        Cluster cluster = store.loadCluster(context);

        if (cluster == null) {
            return false;
        }

        Objects.toString(cluster);
        // The tile key is built with 14, the same value classifyLocation passes to GeoHash, so
        // both paths check and store tiles under keys built the same way.
        String quadTree = cluster.getQuadTree(14);

        // A blank key ends the method with false before the database is touched.
        if (ApiUtils.isNotBlank(quadTree)) {
            List<String> tileIds = new ArrayList<>();
            tileIds.add(quadTree);

            List<String> requiredTileIds;
            synchronized (SyncLocks.CLASSIFICATIONS) {
                // The returned list holds the tile ids still needed for "acorn"; the lock covers
                // only this call, not the download that follows.
                requiredTileIds = new ClassificationDatabase(context).removeTileIds("acorn", tileIds);
            }

            // An empty result means the tile is already stored, so the download is skipped and the
            // centroid lookup runs straight away.
            if (!ApiUtils.isNotEmpty(requiredTileIds)) {
                return classifyCentroid(cluster);
            }

            //Now we need to download this new tile
            Pair<Boolean, ResponseRalderen> responsePair =
                    FrameworkManager.fetchRalderenCodes(context, store, "acorn", tileIds);

            // The first element of the pair reports whether the fetch succeeded; a failed fetch or
            // a missing response both return false with nothing written.
            if (!responsePair.first) { return false; }
            ResponseRalderen ralderenResponse = responsePair.second;

            if (ralderenResponse == null) { return false; }

            // This single classification string from the response is stamped on every record built
            // below.
            final String classification = ralderenResponse.getClassification();
            final List<ContainerClassification> classifications = new ArrayList<>();

            //Save our new classified tile to disk
            final List<SeiTile> seiTiles = ralderenResponse.getSeiTiles();

            seiTiles.size();
            // Taken once so every record from this download shares the same timestamp.
            final long now = System.currentTimeMillis();

            for (SeiTile seiTile : seiTiles) {
                seiTile.getPostcodes().size();
                final String id = seiTile.getId();
                final List<SeiPostcode> seiPostcodes = seiTile.getPostcodes();

                if (ApiUtils.isNotEmpty(seiPostcodes)) {
                    for (SeiPostcode postcode : seiPostcodes) {
                        // Each postcode becomes one record carrying its codes, the tile id and the
                        // five area fields read from its SeiArea.
                        ContainerClassification record = new ContainerClassification(classification, postcode.getPostcode(),
                                postcode.getAcornCode(), postcode.getOnsCode(), postcode.getExperianCode(), id, now,
                                postcode.getSeiArea().getNuts1(), postcode.getSeiArea().getNuts2(),
                                postcode.getSeiArea().getNuts3(), postcode.getSeiArea().getLau1(),
                                postcode.getSeiArea().getLau2());

                        classifications.add(record);
                    }
                } else {
                    //Add an empty record for a tile without postcodes
                    classifications.add(new ContainerClassification(classification, PoiFetcher.placeholder, -1, "", "", id, now, "", "", "", "", ""));
                }
            }

            // Every tile adds at least one record, so this list is empty only when the response
            // held no tiles, and then nothing is stored.
            if (ApiUtils.isNotEmpty(classifications)) {
                classifications.size();
                synchronized (SyncLocks.CLASSIFICATIONS) {
                    new ClassificationDatabase(context).insertAll(classifications);
                }
                // The centroid lookup runs only after the insert, so loadContainerClassification
                // can see the records just written.
                return classifyCentroid(cluster);

            } else {
                return false;
            }

        } else {
            return false;
        }
    }


    /**
     * Geo-spatially classifies the requested location
     *
     * @param latLng to classify
     * @return true if there were no errors classifying the location
     */
    @SuppressWarnings("UnusedReturnValue")
    public boolean classifyLocation(final LatLng latLng) {
        // The point is mapped to its tile with 14, matching the key classifyClusters uses; the
        // steps below mirror that method, so changes to record building belong in both.
        String quadTree = GeoHash.latLngToTile(latLng, 14).getQuadTree();
        List<String> tileIds = new ArrayList<>();

        if (ApiUtils.isNotBlank(quadTree)) {
            tileIds.add(quadTree);

            List<String> requiredTileIds;
            synchronized (SyncLocks.CLASSIFICATIONS) {
                requiredTileIds = new ClassificationDatabase(context).removeTileIds("acorn", tileIds);
            }

            if (!ApiUtils.isNotEmpty(requiredTileIds)) {
                //We already have this tile, no need to recalculate
                return lookupPostcode(latLng);
            }

            //Now we need to download this new tile
            Pair<Boolean, ResponseRalderen> responsePair = FrameworkManager.fetchRalderenCodes(context, store,
                    "acorn", tileIds);

            // Same failure handling as classifyClusters: a failed fetch or a null response returns
            // false with nothing stored.
            if (!responsePair.first) { return false; }
            ResponseRalderen ralderenResponse = responsePair.second;

            if (ralderenResponse == null) { return false; }

            final String classification = ralderenResponse.getClassification();

            final List<ContainerClassification> classifications = new ArrayList<>();

            //Save our new classified tile to disk
            final List<SeiTile> seiTiles = ralderenResponse.getSeiTiles();

            seiTiles.size();
            final long now = System.currentTimeMillis();

            for (SeiTile seiTile : seiTiles) {
                seiTile.getPostcodes().size();
                final String id = seiTile.getId();
                final List<SeiPostcode> seiPostcodes = seiTile.getPostcodes();

                if (ApiUtils.isNotEmpty(seiPostcodes)) {
                    for (SeiPostcode postcode : seiPostcodes) {
                        ContainerClassification record = new ContainerClassification(classification, postcode.getPostcode(),
                                postcode.getAcornCode(), postcode.getOnsCode(), postcode.getExperianCode(), id, now,
                                postcode.getSeiArea().getNuts1(), postcode.getSeiArea().getNuts2(),
                                postcode.getSeiArea().getNuts3(), postcode.getSeiArea().getLau1(),
                                postcode.getSeiArea().getLau2());

                        classifications.add(record);
                    }
                } else {
                    //Add an empty record for a tile without postcodes
                    classifications.add(new ContainerClassification(classification, PoiFetcher.placeholder, -1, "", "", id, now, "", "", "", "", ""));
                }
            }

            // Empty only when the response had no tiles; otherwise the records are written before
            // the postcode lookup so it can read them.
            if (ApiUtils.isNotEmpty(classifications)) {

                classifications.size();
                synchronized (SyncLocks.CLASSIFICATIONS) {
                    new ClassificationDatabase(context).insertAll(classifications);
                }
                return lookupPostcode(latLng);

            } else {

                return false;

            }

        } else {
            return false;
        }
    }


    /**
     * Looks up the postcode of the cluster's centroid with the Android geocoder and stores its classification
     *
     * @param cluster to classify
     * @return true if there were no errors classifying the cluster
     */
    public boolean classifyCentroid(final Cluster cluster) {
        // Only the centroid is geocoded, and a cluster without one fails at once.
        LatLng latLng = cluster.getCentroid();

        if (latLng == null) { return false; }

        Geocoder geoCoder = new Geocoder(context);

        try {
            // At most one address is requested; Geocoder throws IOException when the lookup fails
            // and IllegalArgumentException for out-of-range coordinates, and both are caught
            // below.
            final List<Address> addresses = geoCoder.getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);

            if (ApiUtils.isNotEmpty(addresses)) {
                addresses.get(0).toString();
                final String rawPostcode = addresses.get(0).getPostalCode();

                if (ApiUtils.isNotBlank(rawPostcode)) {
                    // Spaces are removed and surrounding whitespace trimmed, so "AB1 2CD" becomes
                    // "AB12CD", the form saved as USER_POSTCODE and used as the lookup key below.
                    final String postcode = rawPostcode.replaceAll(" ","").trim();

                    store.prefs.new Editor().putString("USER_POSTCODE", postcode).apply();

                    // The stored acorn record for this postcode supplies the acorn code and, as
                    // USER_DISTRICT, its nuts3 value; with no matching record only the postcode is
                    // saved.
                    final ContainerClassification classification = store.loadContainerClassification(context, "acorn", postcode);

                    if (classification != null) {
                        store.setAcornCode(classification.getAcornCode());
                        store.prefs.new Editor().putString("USER_DISTRICT", classification.getNuts3()).apply();
                    }
                }
            }

            // True is returned even when no address or no postcode was found; only the two caught
            // exceptions yield false.
            return true;

        } catch (IOException io) {
            // A geocoder I/O failure ends the lookup with false.
            int logLevel = AppConstants.LOG_LEVEL;
            return false;

        } catch (IllegalArgumentException ie) {
            int logLevel = AppConstants.LOG_LEVEL;
            return false;
        }
    }


    /**
     * Looks up the postcode of the location with the Android geocoder and stores its classification
     *
     * @param latLng to classify
     * @return true if there were no errors classifying the location
     */
    public boolean lookupPostcode(final LatLng latLng) {
        // Unlike classifyCentroid there is no null check on the point; otherwise the lookup and
        // preference writes are the same, so keep the two in step.
        Geocoder geoCoder = new Geocoder(context);

        try {
            final List<Address> addresses = geoCoder.getFromLocation(latLng.getLatitude(), latLng.getLongitude(), 1);

            if (ApiUtils.isNotEmpty(addresses)) {
                addresses.get(0).toString();
                final String rawPostcode = addresses.get(0).getPostalCode();

                if (ApiUtils.isNotBlank(rawPostcode)) {
                    final String postcode = rawPostcode.replaceAll(" ","").trim();

                    store.prefs.new Editor().putString("USER_POSTCODE", postcode).apply();

                    final ContainerClassification classification = store.loadContainerClassification(context, "acorn", postcode);

                    if (classification != null) {
                        store.setAcornCode(classification.getAcornCode());
                        store.prefs.new Editor().putString("USER_DISTRICT", classification.getNuts3()).apply();
                    }
                }
            }

            // As in classifyCentroid, an empty geocoder result still counts as success.
            return true;

        } catch (IOException io) {
            int logLevel = AppConstants.LOG_LEVEL;
            return false;

        } catch (IllegalArgumentException ie) {
            int logLevel = AppConstants.LOG_LEVEL;
            return false;
        }
    }
}
