// Stand-in for the audience analytics SDK's com.welredor.android.PageTracker (analytics service, not available
// here): one page view, open until closed.
package com.welredor.android;

import java.io.Closeable;
import java.io.IOException;

public final class PageTracker implements Closeable {

    private boolean closed;

    @Override
    public void close() throws IOException {
        closed = true;
    }
}
