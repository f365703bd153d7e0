package app.woo.generation;

import analytics.storage.ConsumptionEventStore;
import analytics.storage.ConsumptionStore;
import analytics.storage.SyncLocks;
import analytics.storage.WooDatabase;

import app.common.AppConstants;
import app.network.ApiUtils;
import app.network.KeyValueStore;

import android.content.Context;
import android.text.format.DateUtils;

import app.storage.AppPreferences;

import com.norrilor.serendipity.api.consumption.Consumption;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumption;
import com.norrilor.serendipity.internal.lifecycle.woo.Woo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Used to indicate time specific signals as Woo's if usage patterns are discovered.
 */
public class WooGenerator {

    public final SignalAnalyzer analyzer;

    /**
     * Calculate the "woos"
     *
     * @param timestamp end of the time range; stored as the generation time when woos are saved
     * @return true if woos were generated and saved
     */
    public boolean generate(long timestamp) {
        List<Woo> identifiedWoos = null;

        /*
         * This is the length of time over which we are interested in the data
         */
        long longWooConsumptionMillis = analyzer.repository.keyValueStore.getLong("WOO_CONSUMPTION_DAYS_LABEL", AppConstants.EIGHTY_FOUR_DAYS_MILLIS);

        // The window ends at the given timestamp and reaches back by the stored span, which
        // defaults to eighty-four days when no value is stored.
        long from = timestamp - longWooConsumptionMillis;

        List<TimeRange> timeRanges;
        synchronized (SyncLocks.CONSUMPTION_EVENT_LOCK) {
            timeRanges = new ConsumptionEventStore(analyzer.context).getConsumptionEvents(from, timestamp);
        }

        /**
         * Unpack content consumptions, that are created when user starts and stops playing content
         */
        List<ContainerConsumption> consumptions;
        synchronized (SyncLocks.CONSUMPTION_LOCK) {
            consumptions = new ConsumptionStore(analyzer.context).getConsumptions(from, timestamp);
        }
        List<TimeRange> consumptionRanges = new ArrayList<>();
        // Each pass takes the head of the list; a STOP is paired with the first later PLAY of the
        // same asset, and both are removed, so each PLAY closes at most one STOP.
        while (!consumptions.isEmpty()) {
            ContainerConsumption stop = consumptions.iterator().next();
            consumptions.remove(stop);
            if (stop.getAction().equals(Consumption.Action.STOP)) {
                for (int i = 0; i < consumptions.size(); i++) {
                    ContainerConsumption play = consumptions.get(i);
                    if (play.getAction().equals(Consumption.Action.PLAY) && stop.getSafeMediaAssetId().equals(play.getSafeMediaAssetId())) {
                        // A PLAY later than the STOP is skipped, so a STOP listed before its PLAY
                        // is never paired and yields no range.
                        if (stop.getTimestamp() >= play.getTimestamp()) {
                            double timeInPlayState = (double) (stop.getTimestamp() - play.getTimestamp()) / (double) DateUtils.SECOND_IN_MILLIS;
                            // Skip play events more than one day before the stop
                            if (timeInPlayState > 86400.0) {
                                continue;
                            }
                            // Ranges are in seconds and include each event's offset, e.g. play at
                            // 1,000,000 ms with offset 0 and stop at 1,600,000 ms gives 1000.0 to
                            // 1600.0.
                            consumptionRanges.add(new TimeRange((play.getTimestamp() + play.getOffset()) / (double) DateUtils.SECOND_IN_MILLIS,
                                    (stop.getTimestamp() + stop.getOffset()) / (double) DateUtils.SECOND_IN_MILLIS));
                            consumptions.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        // Stored event ranges are added as they are, so they are taken to be in seconds like the
        // paired ranges.
        consumptionRanges.addAll(timeRanges);

        if (ApiUtils.isNotEmpty(consumptionRanges)) {
            // Histogram of the day in 288 slots of 300 seconds
            List<Double> histogram = new ArrayList<>(Collections.nCopies(288, 0.0));

            // Convert ranges we have to time modulo 24 hours
            List<TimeRange> timeRangesOfDay = null;
            if (ApiUtils.isNotEmpty(consumptionRanges)) {
                timeRangesOfDay = new ArrayList<>(consumptionRanges.size());
                for (TimeRange r : consumptionRanges) {
                    // Java's remainder keeps the sign of the dividend, so a negative start is
                    // moved into 0 to 86400; e.g. -100 becomes 86300.
                    double startOfDay = r.start % 86400.0;
                    if (startOfDay < 0) {
                        startOfDay += 86400.0;
                    }
                    // Maintain range length
                    TimeRange newRange = new TimeRange(startOfDay, startOfDay + (r.end - r.start));
                    timeRangesOfDay.add(newRange);
                }
            }

            if (ApiUtils.isNotEmpty(timeRangesOfDay)) {
                // For each range of the day
                for (TimeRange r : timeRangesOfDay) {
                    // We can break the range into parts that cross midnight or not
                    for (int parts = 0; parts < (int) (r.end / 86400.0 + 1.0); parts++) {
                        TimeRange thisPart;
                        if (parts > 0) {
                            // Later parts start at midnight and end at the end minus whole days,
                            // which lands past 86400 for ranges spanning more than one midnight.
                            thisPart = new TimeRange(0.0, r.end - parts * 86400.0);
                        } else {
                            thisPart = new TimeRange(r.start, r.end);
                        }
                        // Find where within the histogram we have events
                        int startSlot = analyzer.toSlot(thisPart.start);
                        // A negative time gives -1 here and from toSlot, and the whole part is
                        // then skipped.
                        double remainderAtStartSlot = thisPart.start < 0 ? -1 : (thisPart.start - 0) % 300.0;
                        int endSlot = analyzer.toSlot(thisPart.end);
                        double remainderAtEndSlot = thisPart.end < 0 ? -1 : (thisPart.end - 0) % 300.0;
                        double fullSlot = 300.0 - remainderAtStartSlot;

                        // An end of exactly 86400 or later maps to slot 288 or higher, outside the
                        // 288-slot histogram; only the branches that never index endSlot use such
                        // parts.
                        if (!(startSlot == -1 || remainderAtStartSlot == -1 || endSlot == -1 || remainderAtEndSlot == -1)) {
                            // If current time range is only within a small slot
                            if (startSlot == endSlot) {
                                // Within a single 300-second slot the exact duration is added, so
                                // slot totals stay in seconds.
                                histogram.set(startSlot, histogram.get(startSlot) + (thisPart.end - thisPart.start));
                            }
                            // If this time range spans multiple small slots
                            else {
                                // Normal case.  Both timestamps are within this day, contiguous
                                if (thisPart.start >= 0 && thisPart.end < 86400.0) {
                                    // The first slot gets its tail (300 minus the start
                                    // remainder), the last slot its head (the end remainder), and
                                    // the slots between get a full 300.
                                    histogram.set(startSlot, histogram.get(startSlot) + fullSlot);
                                    histogram.set(endSlot, histogram.get(endSlot) + remainderAtEndSlot);
                                    for (int j = startSlot + 1; j < endSlot; j++) {
                                        histogram.set(j, histogram.get(j) + 300.0);
                                    }
                                } else if ((thisPart.start <= 0 && thisPart.end > 86400.0)) {
                                    // start <= 0, end after the end of the day
                                    for (int j = 0; j < histogram.size(); j++) {
                                        histogram.set(j, histogram.get(j) + 300.0);
                                    }
                                }
                                // Partial
                                else {
                                    // Here the start slot gets its tail and every later slot up to
                                    // the end of the day is filled; the overflow belongs to the
                                    // next part.
                                    if (thisPart.start < 86400.0 && thisPart.end >= 86400.0) {
                                        // start within the day, end at or after the end of the day
                                        histogram.set(startSlot, histogram.get(startSlot) + fullSlot);
                                        for (int j = startSlot + 1; j < histogram.size(); j++) {
                                            histogram.set(j, histogram.get(j) + 300.0);
                                        }
                                    }
                                    // Wrapped around
                                    else if (thisPart.end > 0 && thisPart.start <= 0) {
                                        histogram.set(endSlot, histogram.get(endSlot) + remainderAtEndSlot);
                                        for (int j = 0; j < endSlot; j++) {
                                            histogram.set(j, histogram.get(j) + 300.0);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // All time ranges processed into histogram


            if (ApiUtils.isNotEmpty(histogram) && histogram.size() == 288) {
                /*
                 * Step 1 is to smooth the data: normalize the histogram and convolve it with the kernel
                 */
                List<Double> kernel = SignalAnalyzer.KERNEL;
                List<Double> smoothedY = new ArrayList<>(Collections.nCopies(histogram.size(), 0.0));
                // Dividing by the total makes the histogram sum to 1 before smoothing; the total
                // is positive because at least one range was added.
                List<Double> normalized = new ArrayList<>(Collections.nCopies(histogram.size(), 0.0));
                double total = 0.0;
                for (Double h : histogram) {
                    total += h;
                }
                for (int i = 0; i < histogram.size(); i++) {
                    normalized.set(i, histogram.get(i) / total);
                }
                for (int i = 0; i < histogram.size(); i++) {
                    for (int k = 0; k < kernel.size(); k++) {
                        // Kernel is centered on slot i
                        int index = (int) (i + k - (kernel.size() - 1) / 2.0);
                        // Near the ends of the day the kernel is cut off rather than wrapped, so
                        // slots close to midnight are smoothed from one side only.
                        if (index >= 0 && index < histogram.size()) {
                            smoothedY.set(i, smoothedY.get(i) + kernel.get(k) * normalized.get(index));
                        }
                    }
                }

                if (ApiUtils.isNotEmpty(smoothedY) && smoothedY.size() == 288) {
                    /*
                     * Now find edges of identified zones
                     */
                    List<Double> afterFirstDiff = analyzer.diff(smoothedY);
                    // Each diff drops one element, so 288 smoothed slots give 287 slopes and then
                    // 286 curvature values; the size checks guard these counts.
                    if (ApiUtils.isNotEmpty(afterFirstDiff) && afterFirstDiff.size() == 287) {
                        List<Crossing> lineZeroCrossings = analyzer.findZeroCrossings(afterFirstDiff);

                        if (ApiUtils.isNotEmpty(lineZeroCrossings)) {
                            List<Double> after2ndDiffs = analyzer.diff(afterFirstDiff);
                            if (ApiUtils.isNotEmpty(after2ndDiffs) && after2ndDiffs.size() == 286) {
                                List<Crossing> curveZeroCrossings = analyzer.findZeroCrossings(after2ndDiffs);

                                if (ApiUtils.isNotEmpty(curveZeroCrossings)) {
                                    identifiedWoos = new ArrayList<>();

                                    // Mean of smoothed y
                                    double sum = 0;
                                    for (Double s : smoothedY) {
                                        sum += s;
                                    }
                                    // The mean of the smoothed curve is the threshold below which
                                    // peaks are ignored and edges are sought.
                                    sum /= smoothedY.size();


                                    // Check how long the signal is
                                    for (int i = 0; i < lineZeroCrossings.size(); i++) {

                                        // A descending crossing of the slope marks a peak of the
                                        // smoothed curve.
                                        if (lineZeroCrossings.get(i).descending) {
                                            // Search for peaks in descending
                                            int candidateIndex = (int) Math.floor(lineZeroCrossings.get(i).position);
                                            // Skip peaks whose smoothed value is below the mean
                                            if (candidateIndex < smoothedY.size() && smoothedY.get(candidateIndex) < sum) {
                                                continue;
                                            }

                                            List<Double> leftEdgeCandidate = new ArrayList<>();

                                            // "if there is a zero crossing of the second diff on the left between the regional maximum and zero crossing of the first diff,"
                                            ArrayList<Crossing> sortedCurveCrossingsDescending = new ArrayList<>(curveZeroCrossings);
                                            Collections.sort(sortedCurveCrossingsDescending);
                                            for (Crossing l : sortedCurveCrossingsDescending) {

                                                if (l.descending &&
                                                        // "and moreover, that zero crossing is nearer to the regional maximum than any other zero crossing of the first diff on the left"
                                                        l.position <= lineZeroCrossings.get(i).position &&
                                                        (i - 1 < 0 || lineZeroCrossings.get(i - 1).position <= l.position)) {
                                                    leftEdgeCandidate.add(l.position);
                                                }
                                            }
                                            // Candidates are in ascending order, so the first one
                                            // above the mean is the leftmost; with none, the start
                                            // falls to slot 0.
                                            double startPosition = analyzer.findCrossing(leftEdgeCandidate, smoothedY, sum);
                                            if (startPosition == -1) {
                                                startPosition = 0;
                                            } else {
                                                // Shift the position based on midpoint between points
                                                startPosition += 0.5;
                                            }

                                            // Same arithmetic on the right
                                            List<Double> rightEdgeCandidate = new ArrayList<>();

                                            ArrayList<Crossing> sortedCurveCrossingsReversed = new ArrayList<>(curveZeroCrossings);
                                            Collections.sort(sortedCurveCrossingsReversed);
                                            Collections.reverse(sortedCurveCrossingsReversed);
                                            // Reversed order means the first right-edge candidate
                                            // above the mean is the one furthest right.
                                            for (Crossing r : sortedCurveCrossingsReversed) {
                                                if (!r.descending &&
                                                        // "if there is a zero crossing of the second diff on the right between the regional maximum and zero crossing of the first diff,"
                                                        r.position >= lineZeroCrossings.get(i).position &&
                                                        // "and moreover, that zero crossing is nearer to the regional maximum
                                                        // than any other zero crossing of the first diff on the right"
                                                        (i + 1 >= lineZeroCrossings.size() || lineZeroCrossings.get(i + 1).position >= r.position)) {
                                                    rightEdgeCandidate.add(r.position);
                                                }
                                            }
                                            double endPosition = analyzer.findCrossing(rightEdgeCandidate, smoothedY, sum);
                                            if (endPosition == -1) {
                                                // With no right edge the end is already in seconds
                                                // and is scaled again below, so the clamp to 86400
                                                // decides the end.
                                                endPosition = 86400.0;
                                            } else {
                                                // Shift the position based on midpoint between points
                                                endPosition += 0.5;
                                            }

                                            // Convert slot positions to seconds of the day
                                            startPosition *= 300.0;
                                            endPosition *= 300.0;

                                            // Sanity check the suggested START and END points
                                            if (endPosition > 86400.0) {
                                                endPosition = 86400.0;
                                            }
                                            if (startPosition < 0) {
                                                startPosition = 0;
                                            }
                                            double duration = endPosition - startPosition;
                                            // Skip empty or negative zones
                                            if (duration <= 0) {
                                                continue;
                                            }

                                            // Limit to 6 hours
                                            if (duration > 21600.0) {
                                                // Zones are capped at six hours from their start, so
                                                // a long zone loses its end, not its start.
                                                endPosition = startPosition + 21600.0;
                                                duration = 21600.0;
                                            }

                                            //  Filter out zones smaller than one slot
                                            if (duration < 300.0) {
                                                continue;
                                            }

                                            // Start and end are truncated to whole seconds of the
                                            // day.
                                            identifiedWoos.add(new Woo((int) startPosition, (int) endPosition));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Save the results
         */
        if (identifiedWoos != null && ApiUtils.isNotEmpty(identifiedWoos)) {
            /**
             * Save this timestamp so we know we've run this action
             */
            KeyValueStore store = analyzer.repository.keyValueStore;
            // The generation time is saved only when at least one woo was found; an empty result
            // leaves the previous woos and timestamp in place.
            store.new Editor().putLong("WOO_GENERATION_TIMESTAMP", timestamp).apply();

            // The old woos are cleared and the new ones inserted under two separate holds of the
            // same lock, so another holder can see an empty table in between.
            synchronized (SyncLocks.WOO_LOCK) {
                WooDatabase db = new WooDatabase(analyzer.context);
                db.clearAll();
            }

            // Add the new calculated woos
            synchronized (SyncLocks.WOO_LOCK) {
                WooDatabase db = new WooDatabase(analyzer.context);
                db.insertWoos(identifiedWoos);
            }
            return true;
        }
        return false;
    }


    public WooGenerator(Context context, AppPreferences repository) {
        analyzer = new SignalAnalyzer(context, repository);
    }
}
