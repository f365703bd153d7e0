package analytics.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;

import app.common.SdkDateUtils;
import app.storage.AppPreferences;
import app.storage.DataPurger;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumption;
import com.norrilor.serendipity.internal.cvcql.action.ContainerAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlAction;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfile;
import com.norrilor.serendipity.internal.cvcql.parser.CvcqlProfileAction;
import com.norrilor.serendipity.internal.cvcql.profile.ContainerProfile;
import com.norrilor.serendipity.internal.cvcql.profile.ProfileTrilean;
import com.norrilor.serendipity.internal.journey.Journey;
import com.norrilor.serendipity.internal.lifecycle.cluster.VisitedCluster;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumption;
import com.norrilor.serendipity.internal.servicelayer.serialisable.consumption.RetrofitConsumptionEntity;
import com.norrilor.serendipity.internal.servicelayer.serialisable.woo.RetrofitWoO;
import com.norrilor.serendipity.internal.storage.model.ActivityEvent;
import com.norrilor.serendipity.internal.storage.model.ConnectivityEvent;
import com.norrilor.serendipity.internal.storage.model.ContainerClassification;
import com.norrilor.serendipity.internal.storage.model.Event;
import com.norrilor.serendipity.internal.storage.model.JourneyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The SDK's stores: what the SDK writes is read back from its table, handed out for upload once,
 * and purged when it expires.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoresTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private Application app;
    private AppPreferences preferences;
    private long now;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        preferences = new AppPreferences(app);
        now = System.currentTimeMillis();
    }

    private static Location location(double latitude, double longitude, long time) {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    private static Journey journey(long start, long end) {
        Journey journey = new Journey();
        journey.setJourneyType("unknown");
        journey.setStartTime(SdkDateUtils.formatMillis(start));
        journey.setEndTime(SdkDateUtils.formatMillis(end));
        return journey;
    }

    @Test
    public void locationsAreHandedToProcessingOnce() {
        LocationDatabase database = new LocationDatabase(app);
        database.insertLocations(Arrays.asList(location(51.5, -0.12, now - 60000), location(51.6, -0.13, now)), now, 0L);
        assertEquals(51.5, database.getUnseenLocations(true).get(0).getLatitude(), 1e-9);
        assertTrue(database.getUnseenLocations(true).isEmpty());
    }

    @Test
    public void journeysKeepTheirTimesAndAreQueuedForUploadOnce() {
        long start = now - TimeUnit.HOURS.toMillis(1);
        preferences.insertJourneys(app, Collections.singletonList(journey(start, now)));
        JourneyDatabase database = new JourneyDatabase(app);
        List<Journey> unsent = database.getUnsentJourneys();
        assertEquals(SdkDateUtils.formatMillis(start), unsent.get(0).getStartTime());
        assertTrue(database.getUnsentJourneys().isEmpty());
        database.markJourneysSent(unsent, false);
        assertEquals(1, database.countUnsentJourneys());
        assertEquals(1, preferences.countJourneysOnDay(app, SdkDateUtils.getDayBounds(start).second));
    }

    @Test
    public void visitsAndJourneyEventsAreStored() {
        VisitedCluster home = new VisitedCluster("visit-1", "v_0", 51.5, -0.12, now - 7200000, now - 3600000, 3600000, 0L);
        home.setVisitedClusterType(VisitedCluster.VisitedClusterType.VISITED);
        home.setJourneyEvents(Collections.singletonList(new JourneyEvent("activity", "walking", "started", "", "", now - 7000000, 0L)));
        new VisitedClusterDatabase(app).saveVisitedClusters(Collections.singletonList(home));
        VisitedCluster stored = preferences.getVisitedClusters(app).get(0);
        assertEquals("v_0", stored.getClusterLabel());
        assertEquals("walking", stored.getJourneyEvents().get(0).getSubtype());

        preferences.clearJourneyEvents(app, Collections.singletonList(new JourneyEvent("geospatial", "public", "entry", "poi-1", "gcpvj", now, 0L)));
        JourneyEventStore store = new JourneyEventStore(app);
        store.openDatabase();
        assertEquals(1, store.database.query("journey_event_table", JourneyEventStore.COLUMNS, "poi_id = ?", new String[]{"poi-1"}, null, null, null).getCount());
        store.close();
    }

    @Test
    public void eventsAreStoredUnderTheirKind() {
        List<Event> events = Arrays.asList(new ActivityEvent("activity", "walking", "started", now - 1000, 0L),
                new ConnectivityEvent("connectivity", "wifi", "up", "", now, 0L));
        SyncLocks.insertEvents(app, events);
        EventDatabase database = new EventDatabase(app);
        assertEquals("walking", database.getActivityEvents(now - DAY, now).get(0).getSubtype());
        assertEquals("up", database.getConnectivityEvents(now - DAY, now).get(0).getDirection());
        assertEquals(2, database.countUnsent());
    }

    @Test
    public void consumptionsAreQueuedForUploadAndPairedIntoPlays() {
        ConsumptionStore store = new ConsumptionStore(app);
        store.save(new Consumption("episode-7", Consumption.Action.PLAY, Consumption.Delivery.STREAM, new Date(now - 60000), 0, 600000, new JSONObject()));
        store.save(new Consumption("episode-7", Consumption.Action.STOP, Consumption.Delivery.STREAM, new Date(now), 60000, 600000, null));
        assertEquals(2, store.count());

        List<ContainerConsumption> unsent = store.getUnsentConsumptions();
        assertEquals(Consumption.Action.PLAY, unsent.get(0).getAction());
        assertEquals(0, store.count());
        List<RetrofitConsumptionEntity> entities = new ArrayList<>();
        for (ContainerConsumption consumption : unsent) {
            RetrofitConsumptionEntity entity = new RetrofitConsumptionEntity("stream", "episode-7", 0, "commenceMedia", 0, null, "", consumption.getConsumptionId());
            entities.add(entity);
        }
        RetrofitConsumption upload = new RetrofitConsumption();
        upload.setConsumptionEntities(entities);
        store.markConsumptionSent(upload, false);
        assertEquals(2, store.count());

        assertEquals(Consumption.Action.STOP, store.getConsumptions(now - DAY, now).get(0).getAction());
        assertEquals(60, preferences.loadConsumptionStats(app, now - DAY, now).get(0).getDuration());
    }

    @Test
    public void woosAreQueuedForUploadUntilSent() {
        WooDatabase database = new WooDatabase(app);
        database.insertWoos(Arrays.asList(new Woo(61200, 64800), new Woo(28800, 32400)));
        List<RetrofitWoO> unsent = database.getUnsentWoos();
        assertEquals(28800, unsent.get(0).getStart());
        database.markWoosSent(unsent, true);
        assertTrue(database.getUnsentWoos().isEmpty());
        assertEquals(2, database.loadWoos().size());
    }

    @Test
    public void profilesKeepWhetherTheUserBelongs() {
        CvcqlProfile profile = new Gson().fromJson("{\"metadata\":{\"name\":\"commuter\",\"cvcql_version\":\"1.1\",\"profile_version\":2,"
                + "\"profile_id\":\"p-1\",\"update_every\":1,\"expires\":\"2099-12-31\",\"annotations\":{\"external\":true}},"
                + "\"query\":{\"lives_in\":{\"name\":\"UKI32\"}}}", CvcqlProfile.class);
        preferences.insertProfile(app, new ContainerProfile(profile, ProfileTrilean.TRUE));
        assertEquals("UKI32", preferences.getAllProfiles(app).get(0).getCvcqlProfile().getQuery().getLivesIn().getName());
        ProfileDatabase database = new ProfileDatabase(app);
        assertEquals(ProfileTrilean.TRUE, database.findBelongs("commuter"));
        assertEquals("p-1", database.getUnsentProfiles().get(0).getProfile_id());
    }

    @Test
    public void rejectedActionsAndActionErrorsAreQueuedAsErrors() {
        Gson gson = new Gson();
        String json = "{\"profile_name\":\"commuter\",\"cvcql_version\":\"1.1\",\"action_version\":1,\"action_id\":\"%s\",\"expires\":\"2099-12-31\","
                + "\"notification\":{\"payload\":{\"message\":\"m\",\"title\":\"t\"},\"calendar_action\":{\"absolute\":\"2099-01-01T10:00:00\"}}}";
        CvcqlProfileAction accepted = gson.fromJson(String.format(json, "accepted"), CvcqlProfileAction.class);
        CvcqlProfileAction rejected = gson.fromJson(String.format(json, "rejected"), CvcqlProfileAction.class);
        preferences.addContainerAction(app, new ContainerAction(accepted, CvcqlAction.Type.CALENDAR, now + DAY, true, now));
        preferences.removeContainerAction(app, new ContainerAction(rejected, CvcqlAction.Type.UNKNOWN, 610, now));

        ActionDatabase database = new ActionDatabase(app);
        assertEquals("accepted", database.getDisplayableActions().get(0).getActionId());
        assertEquals("rejected", database.getUnsentErrorActions().get(0).getActionId());
        assertEquals(2, database.getUnsentActions().size());
        preferences.reportStatus(app, "accepted", 422);
        assertEquals(422, database.getUnsentErrorActions().get(0).getActionError());
    }

    @Test
    public void poisAndClassificationsAreFoundAgain() {
        new PoiDatabase(app).insertAll(Collections.singletonList(new ContainerPOI("poi-1", "gcpvj0", now)));
        assertEquals("gcpvj0", new PoiDatabase(app).getPoisByIds(new String[]{"poi-1"}).get("poi-1").getGeohash());

        new ClientPoiStore(app).insertPois(Collections.singletonList(new ContainerClientPoi("gyms", "gym-1", "Gym", "gcpvj0", 51.5, -0.12, "0313131", now)));
        assertTrue(preferences.hasEntry(app, "gyms"));
        assertEquals(Collections.singletonList("0313132"), preferences.removeCachedTileIds(app, "gyms", new ArrayList<>(Arrays.asList("0313131", "0313132"))));

        new ClassificationDatabase(app).insertAll(Collections.singletonList(new ContainerClassification("acorn", "SW1A 1AA", 17, "E01", "X", "0313131", now, "UKI", "UKI3", "UKI32", "", "")));
        assertEquals(17, preferences.getContainerClassification(app, "acorn", "SW1A 1AA").getAcornCode());
    }

    @Test
    public void purgeRemovesOnlyExpiredRows() {
        long old = now - 60 * DAY;
        preferences.insertJourneys(app, Arrays.asList(journey(old, old + 1000), journey(now - 1000, now)));
        SyncLocks.insertEvents(app, Arrays.<Event>asList(new ActivityEvent("activity", "walking", "started", old, 0L),
                new ActivityEvent("activity", "still", "started", now, 0L)));
        new PoiDatabase(app).insertAll(Arrays.asList(new ContainerPOI("old", "gcpvj0", old), new ContainerPOI("new", "gcpvj1", now)));

        new DataPurger().purgeExpired(app, preferences, now);

        assertEquals(1, new JourneyDatabase(app).countUnsentJourneys());
        assertEquals(1, new EventDatabase(app).countUnsent());
        assertFalse(new PoiDatabase(app).getAllGeohashes().containsKey("old"));
        assertEquals(1, new PoiDatabase(app).count());
    }
}
