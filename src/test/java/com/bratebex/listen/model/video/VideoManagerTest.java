package com.bratebex.listen.model.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratebex.listen.model.ModelTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The video events as the home page and an event's page show them: live now, coming up and on demand.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoManagerTest extends ModelTestSupport {

    @Test
    public void eventsAreSortedIntoLiveComingUpAndOnDemand() throws Exception {
        ModelTestSupport.freshStart();
        VideoManager videos = VideoManager.getInstance();

        assertTrue(videos.hasFirstFeaturedEvent(true));
        VideoEventItem live = videos.getFirstFeaturedEvent();
        assertEquals("Aurora Live Lounge", live.getTitle());
        assertEquals("https://stream.listen.example/live/video-lounge.m3u8", live.getVideoUrl());
        assertEquals("Summer Sessions", videos.getLivestreamEvents().get(0).getTitle());
        assertTrue(videos.getLivestreamEvents().get(0).isEarly());
        assertEquals(7, videos.getLivestreamEvents().get(0).getCountdown().getDays());

        VideoEventItem onDemand = videos.getEvent("503");
        assertEquals(onDemand, videos.getOnDemandEvents().get(0));
        assertEquals("Winter Song", onDemand.getHighlights().get(0).getTitle());
        assertEquals(Arrays.asList(videos.getLivestreamEvents().get(0), onDemand), videos.getMoreEvents(live));
    }
}
