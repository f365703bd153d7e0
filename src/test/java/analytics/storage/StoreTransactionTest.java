package analytics.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norrilor.serendipity.internal.modules.poi.model.ContainerClientPoi;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A store's batch insert is one transaction through the SQLCipher pass-through: a batch is kept
 * whole, and a batch that fails part-way leaves nothing behind.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreTransactionTest {

    private static ContainerClientPoi poi(String poiId, String name, String tileId) {
        return new ContainerClientPoi("gyms", poiId, name, "gcpvj0", 51.5, -0.12, tileId, 1000L);
    }

    @Test
    public void aFailedBatchIsRolledBackAndAWholeOneIsKept() {
        Application app = RuntimeEnvironment.getApplication();
        ClientPoiStore store = new ClientPoiStore(app);
        List<String> tiles = Arrays.asList("0313131", "0313132");

        // The second POI has no name, so its insert throws after the first row went in.
        assertEquals(0, store.insertPois(Arrays.asList(poi("gym-1", "Gym", "0313131"), poi("gym-2", null, "0313132"))));
        assertTrue(new ClientPoiStore(app).loadPoisForTiles(tiles).isEmpty());

        assertEquals(2, store.insertPois(Arrays.asList(poi("gym-1", "Gym", "0313131"), poi("gym-2", "Pool", "0313132"))));
        List<ContainerClientPoi> found = new ClientPoiStore(app).loadPoisForTiles(Collections.singletonList("0313132"));
        assertEquals(1, found.size());
        assertEquals("Pool", found.get(0).getName());
    }
}
