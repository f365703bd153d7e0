package app.location.callback;

import app.storage.AppPreferences;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

/**
 * Records the last known location when tracking starts; there may be none.
 */
public class LocationSuccessListener implements OnSuccessListener<Location> {
    public final LocationRegistrar registrar;
    public final Context context;
    public final AppPreferences prefs;

    public LocationSuccessListener(LocationRegistrar registrar, Context context, AppPreferences prefs) {
        this.registrar = registrar;
        this.context = context;
        this.prefs = prefs;
    }

    @Override
    public void onSuccess(Location location) {
        if (location == null) {
            return;
        }
        ArrayList<Location> locations = new ArrayList<>();
        locations.add(location);
        new LocationDispatcher().dispatch(context.getApplicationContext(), prefs, locations);
    }
}
