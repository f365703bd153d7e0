// Stand-in for the audience analytics SDK's com.welredor.android.Welredor client (analytics service, not available
// here). It keeps the user's identity and hands out page trackers; no service sorts the user into audience
// segments, so the current segments are always none.
package com.welredor.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class Welredor {

    private final List<Alias> identity = new ArrayList<>();

    private Welredor(Builder builder) {
        if (builder.identity != null) identity.add(Alias.create("advertising_id", builder.identity));
    }

    public synchronized void setIdentity(List<Alias> aliases) {
        identity.clear();
        identity.addAll(aliases);
    }

    /** Starts a page view; the referrer and the page's own URL may be null. */
    public PageTracker trackPage(EventProperties properties, String title, String referrer, String url) {
        return new PageTracker();
    }

    public List<Integer> getCurrentSegments() {
        return Collections.emptyList();
    }

    public static final class Builder {
        private Context context;
        private UUID workspaceId;
        private UUID apiKey;
        private String identity;

        public Builder context(Context context) {
            this.context = context.getApplicationContext();
            return this;
        }

        public Builder workspaceId(UUID workspaceId) {
            this.workspaceId = workspaceId;
            return this;
        }

        public Builder apiKey(UUID apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        /** Identifies the user by advertising id until setIdentity gives other aliases. */
        public Builder identity(String advertisingId) {
            this.identity = advertisingId;
            return this;
        }

        public Welredor build() {
            if (context == null || workspaceId == null || apiKey == null) {
                throw new IllegalStateException("context, workspaceId and apiKey are required");
            }
            return new Welredor(this);
        }
    }
}
