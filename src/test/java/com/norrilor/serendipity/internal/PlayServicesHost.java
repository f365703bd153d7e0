package com.norrilor.serendipity.internal;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Plays the Google Play services process for the SDK's tests: it reports itself available, records
 * every location, activity-recognition and geofencing call with its arguments and completes each
 * task at once (getLastLocation with {@link #lastLocation}).
 */
public final class PlayServicesHost {

    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();
    public static volatile Location lastLocation;

    private PlayServicesHost() {
    }

    public static void reset() {
        calls.clear();
        lastLocation = null;
    }

    /** The arguments of each recorded call of the named method. */
    public static List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) {
                found.add((Object[]) call[1]);
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T> T client(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "client";
            }
            calls.add(new Object[]{method.getName(), args == null ? new Object[0] : args});
            if (method.getName().equals("getLastLocation")) {
                return Tasks.forResult(lastLocation);
            }
            return Task.class.isAssignableFrom(method.getReturnType()) ? Tasks.forResult(null) : null;
        });
    }

    @Implements(GoogleApiAvailability.class)
    public static class ShadowAvailability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(LocationServices.class)
    public static class ShadowLocationServices {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
            return client(FusedLocationProviderClient.class);
        }

        @Implementation
        protected static GeofencingClient getGeofencingClient(Context context) {
            return client(GeofencingClient.class);
        }
    }

    @Implements(ActivityRecognition.class)
    public static class ShadowActivityRecognition {
        @Implementation
        protected static ActivityRecognitionClient getClient(Context context) {
            return client(ActivityRecognitionClient.class);
        }
    }
}
