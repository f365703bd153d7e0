package com.bratebex.listen.model;

import static com.bratebex.listen.AppTestSupport.app;
import static com.bratebex.listen.model.ModelTestSupport.load;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The now playing screen's related episodes and the count of track skips left.
 */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest extends ModelTestSupport {

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.freshStart();
    }

    @Test
    public void relatedEpisodesOfTheStationAreListedWithViewAll() throws Exception {
        StationManager.getInstance().setCurrentStation(app().getDefaultStation());
        NowPlayingPageManager page = new NowPlayingPageManager();
        page.updateItems(app().relatedAudiblesFeed, app().currentStation.getId());
        assertEquals(PageItemType.LOADING_RELATED, page.getItems().get(1).type);

        load(app().relatedAudiblesFeed, app()::startRelatedAudiblesFeed);
        page.updateItems(app().relatedAudiblesFeed, app().currentStation.getId());

        int audibles = 0;
        for (PageItem item : page.getItems()) {
            if (item.type == PageItemType.AUDIBLE) {
                audibles++;
                assertFalse(item.audible.isTeaser());
            }
        }
        assertEquals(5, audibles);
        assertEquals(PageItemType.VIEW_ALL_BUTTON, page.getItems().get(page.getItems().size() - 2).type);
    }

    @Test
    public void skipsRunOutAfterTheHourlyAllowance() {
        StationSkipManager skips = StationSkipManager.getInstance();
        assertEquals(6, skips.getSkipsAvailable());
        for (int i = 0; i < 6; i++) assertTrue(skips.useSkip());

        assertFalse(skips.useSkip());
        assertEquals(0, skips.getSkipsAvailable());
    }
}
