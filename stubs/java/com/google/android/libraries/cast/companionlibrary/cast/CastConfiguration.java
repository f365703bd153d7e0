// Stand-in for the Cast companion library's CastConfiguration: the receiver application to cast to.
package com.google.android.libraries.cast.companionlibrary.cast;

public class CastConfiguration {

    final String applicationId;

    CastConfiguration(String applicationId) {
        this.applicationId = applicationId;
    }

    public static class Builder {
        private final String applicationId;

        public Builder(String applicationId) {
            this.applicationId = applicationId;
        }

        /** Debug logging, the library's own notification and extra message namespaces are not offered here. */
        public Builder enableDebug() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder addNamespace(String namespace) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration(applicationId);
        }
    }
}
