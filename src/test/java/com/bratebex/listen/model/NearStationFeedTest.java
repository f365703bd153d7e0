package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.AppTestSupport.load;
import static com.bratebex.listen.AppTestSupport.start;
import static org.junit.Assert.assertEquals;

import com.bratebex.listen.utils.APIManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class NearStationFeedTest {

    /** Before the app is made, so its HTTP clients trust the local server. */
    @BeforeClass
    public static void startServer() {
        LocalServer.start();
    }

    @Test
    public void theRegionPickersListAStationsRegionsNearestFirst() throws Exception {
        start();
        StationItem station = app().initFeed.getStation("aurora");

        NearStationFeed near = new NearStationFeed();
        near.setUpdateInterval(-1);
        near.setUrl(APIManager.getNearStationUrl(53.4, -2.2, station.getId()));
        assertEquals(Arrays.asList("aurora_north", "aurora_west", "aurora_south"), load(near, near::startFeed));

        PostcodeSearchFeed postcode = new PostcodeSearchFeed();
        postcode.setUpdateInterval(-1);
        postcode.setUrl(APIManager.getNearStationUrl(51.4, -0.9, station.getId()));
        assertEquals("aurora_south", ((List<?>) load(postcode, postcode::startFeed)).get(0));
    }
}
