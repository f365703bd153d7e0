package com.renvolia.framework.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.BaseDataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a local on-demand item (a content:// URI, e.g. a download) through the content resolver.
 */
public class InputStreamDataSource extends BaseDataSource {

    private final Context context;
    private final DataSpec defaultDataSpec;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public InputStreamDataSource(Context context, DataSpec dataSpec) {
        super(false);
        this.context = context;
        this.defaultDataSpec = dataSpec;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        DataSpec spec = dataSpec != null ? dataSpec : defaultDataSpec;
        uri = spec.uri;
        transferInitializing(spec);
        inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null)
            throw new IOException("Cannot open " + uri);
        long skipped = 0;
        while (skipped < spec.position) {
            long n = inputStream.skip(spec.position - skipped);
            if (n <= 0)
                throw new EOFException();
            skipped += n;
        }
        bytesRemaining = spec.length;
        opened = true;
        transferStarted(spec);
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0)
            return 0;
        if (bytesRemaining == 0)
            return C.RESULT_END_OF_INPUT;
        int toRead = bytesRemaining == C.LENGTH_UNSET ? length : (int) Math.min(bytesRemaining, length);
        int read = inputStream.read(buffer, offset, toRead);
        if (read == -1)
            return C.RESULT_END_OF_INPUT;
        if (bytesRemaining != C.LENGTH_UNSET)
            bytesRemaining -= read;
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        uri = null;
        try {
            if (inputStream != null)
                inputStream.close();
        } finally {
            inputStream = null;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
