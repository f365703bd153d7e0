/*
 * Builds the broadcast PendingIntent that delivers activity-transition results to
 * ActivityTransitionReceiver, and caches it in a static field.
 */
package activity.transition;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norrilor.serendipity.internal.receiver.ActivityTransitionReceiver;
import com.google.android.gms.location.ActivityTransition;

import java.util.List;

public class ActivityTransitionRegistry {
    public static final String TAG = "e";
    public static PendingIntent transitionIntent;
    public static List<ActivityTransition> transitions;

    /**
     * Creates the intent on the first call and returns the cached one afterwards, so every caller
     * shares one PendingIntent. The explicit package and action limit delivery to this app's
     * receiver. Request code 73 with FLAG_UPDATE_CURRENT means a rebuild updates the existing
     * intent instead of adding another.
     */
    public final PendingIntent getTransitionIntent(Context context) {
        if (transitionIntent != null) {
            return transitionIntent;
        }
        Intent intent = new Intent(context, ActivityTransitionReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.setAction("com.norrilor.action.process.activity");
        transitionIntent = PendingIntent.getBroadcast(context, 73, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        return transitionIntent;
    }
}
