package com.renvolia.framework.androidauto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaIDHelperTest {
    @Test
    public void trackMediaIdRoundTripsThroughTheBrowseTree() {
        String id = MediaIDHelper.createTrackMediaID("123", "station");
        assertEquals("station", MediaIDHelper.extractMusicTypeFromMediaID(id));
        assertArrayEquals(new String[]{"123", "station"}, MediaIDHelper.extractBrowseCategoryFromMediaID(id));
        assertArrayEquals(new String[]{"__ROOT__", "stations"},
                MediaIDHelper.extractBrowseCategoryFromMediaID(MediaIDHelper.createBrowseCategoryMediaID(MediaIDHelper.MEDIA_ID_ROOT, "stations")));
    }
}
