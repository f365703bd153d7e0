package app.woo.generation;

import android.content.Context;

import app.network.ApiUtils;
import app.storage.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SignalAnalyzer {

    public final Context context;
    public final AppPreferences repository;
    public static final Object LOCK = new Object();

    /**
     * This is the kernel of a smoothing filter which is a gaussian-like shape.
     */
    public static final List<Double> KERNEL = new ArrayList<>(Arrays.asList(0.0539262, 0.07955951, 0.11416176, 0.15932557,
            0.21626517, 0.28551171, 0.3666043, 0.45783336, 0.55610088, 0.65695557, 0.7548396, 0.84354765, 0.91685536, 0.96923323, 0.9965338,
            0.9965338, 0.96923323, 0.91685536, 0.84354765, 0.7548396, 0.65695557, 0.55610088, 0.45783336, 0.3666043, 0.28551171,
            0.21626517, 0.15932557, 0.11416176, 0.07955951, 0.0539262));

    /**
     * Based on the slopes, find where all the sign changes occur, which indicate where the line is flat
     */
    public List<Crossing> findZeroCrossings(List<Double> y) {
        // Returns one entry per sign change; zeros are skipped, so a run of zeros between opposite
        // signs gives a single crossing at the run's midpoint.
        List<Crossing> crossings = new ArrayList<>();
        double lastLastNon0 = 0;

        if (y.size() == 0) {
            return new ArrayList<>();
        }

        double last = y.get(0);
        for (int i = 1; i < y.size(); i++) {
            if (last > 0 && y.get(i) < 0) {
                // Position is the middle of the gap between the last nonzero value and this one,
                // shifted by half; e.g. last nonzero at 3 and sign change at 4 gives 4.5.
                crossings.add(new Crossing(((lastLastNon0 + 1) + i) / 2.0 + 0.5, true));
            }
            if (last < 0 && y.get(i) > 0) {
                crossings.add(new Crossing(((lastLastNon0 + 1) + i) / 2.0 + 0.5, false));
            }
            if (y.get(i) != 0) {
                lastLastNon0 = i;
                last = y.get(i);
            }
        }
        return crossings;
    }

    public List<Double> diff(List<Double> y) {
        // Returns one fewer element than the input; an empty input makes the initial capacity -1,
        // which ArrayList rejects.
        List<Double> d1 = new ArrayList<>(y.size() - 1);
        for (int i = 0; i < y.size() - 1; i++) {
            d1.add(y.get(i + 1) - y.get(i));
        }
        return d1;
    }

    public final int toSlot(double time) {
        if (time < 0) {
            return -1;
        } else {
            // Slots are 300 seconds wide; e.g. 650 seconds falls in slot 2.
            return (int) Math.floor((double) (time - 0) / 300.0);
        }
    }

    /**
     * Given a list of candidate positions and a signal, return the first candidate at which the signal is above
     * the mean signal average, or the last candidate if there is none.
     */
    public double findCrossing(List<Double> potentialLocalMaximaPositionsFiltered, List<Double> smoothedY, double sum) {
        // -1 means no edge was found; callers substitute a default edge.
        if (!ApiUtils.isNotEmpty(potentialLocalMaximaPositionsFiltered)) {
            return -1;
        }
        if (!ApiUtils.isNotEmpty(smoothedY)) {
            return -1;
        }
        for (Double d : potentialLocalMaximaPositionsFiltered) {
            // A candidate past the signal's end aborts the search with -1, rather than skipping
            // that candidate.
            if ((int) Math.floor(d) >= smoothedY.size()) {
                return -1;
            }
            if (!(smoothedY.get((int) Math.floor(d)) <= sum)) {
                return d;
            }
        }
        return potentialLocalMaximaPositionsFiltered.get(potentialLocalMaximaPositionsFiltered.size() - 1);
    }

    public SignalAnalyzer(Context context, AppPreferences repository) {
        this.context = context;
        this.repository = repository;
    }
}
