// Stand-in for the audience analytics SDK's com.welredor.android.EventProperties (analytics service, not available
// here): the named values sent with an event, nested properties included.
package com.welredor.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class EventProperties {

    /** Asks the service to fill in what it knows of the user's network or location. */
    public enum Enrichment {
        ISP_INFO, GEO_INFO
    }

    private final Map<String, Object> values;

    private EventProperties(Map<String, Object> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static Enrichment getISP_INFO() {
        return Enrichment.ISP_INFO;
    }

    public static Enrichment getGEO_INFO() {
        return Enrichment.GEO_INFO;
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();

        public Builder with(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public EventProperties build() {
            return new EventProperties(new LinkedHashMap<>(values));
        }
    }
}
