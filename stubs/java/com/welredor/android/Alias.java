// Stand-in for the audience analytics SDK's com.welredor.android.Alias (analytics service, not available here): one
// identifier of the user, by type.
package com.welredor.android;

public final class Alias {

    public final String type;
    public final String value;

    private Alias(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public static Alias create(String type, String value) {
        return new Alias(type, value);
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
