package app.location.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;
import com.norrilor.serendipity.internal.receiver.LocationReceiver;

import java.util.List;

/**
 * Holds the fused location requests and the one pending intent that delivers their results to
 * LocationReceiver.
 */
public class LocationRegistrar {
    public static List<LocationRequest> cachedRequests;
    public static PendingIntent pendingIntent;

    public PendingIntent getPendingIntent(Context context) {
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(context, LocationReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.norrilor.action.process.location");
        pendingIntent = PendingIntent.getBroadcast(context, 63, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }
}
