package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

/**
 * The extractors for progressive streams and files: ExoPlayer's default set, with constant bitrate
 * seeking so that MP3 and AAC files without an index can still be sought.
 */
public class AimExtractorsFactory implements ExtractorsFactory {

    private final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true);

    @Override
    public Extractor[] createExtractors() {
        return extractorsFactory.createExtractors();
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        return extractorsFactory.createExtractors(uri, responseHeaders);
    }
}
