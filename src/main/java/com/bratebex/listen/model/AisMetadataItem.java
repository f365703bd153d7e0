/*
 * Wraps a parsed JSON reply that holds a track list and a buffer window, and turns the window's
 * string bounds into numbers for rewind and live checks. getStart and getLatest parse the bounds
 * and fall back to 0, and every window method builds on them. getRewindInterval sizes the window,
 * isTimeInWindow tests a position against it, and the two getValid methods choose between the
 * position and a fallback from that test. isLive compares the bounds with
 * System.currentTimeMillis, so they are read as epoch milliseconds.
 */
package com.bratebex.listen.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

// "metadata-list" & "buffer-info" json
public class AisMetadataItem {

	public static final String TAG = AisMetadataItem.class.getSimpleName();

	public static final int HOUR_MS = 60 * 60 * 1000;
	public static final int DEFAULT_REWIND_INTERVAL_MS = 120 * 60 * 1000;
	public static final long MIN_WINDOW_LENGTH_MS = 60 * 60 * 1000;
	public static final int INVALID_WINDOW_POSITION = -1;

	public class Track {
		public String start;
		public String metadata;

		@Override
		public String toString() {
			return "Track{" +
					"start='" + start + '\'' +
					", metadata='" + metadata + '\'' +
					'}';
		}
	}

	/**
	 * Gson binds this from "buffer-info". start and latest stay strings and are parsed only when
	 * read, so a bad value shows up as 0 rather than as a parse failure.
	 */
	public static class Buffer {
		String start;
		String latest;
		@SerializedName("max-buffer-size")
		String maxBufferSize;

		public Buffer() {
			//empty
		}

		public Buffer(String start, String latest, String maxBufferSize) {
			this.start = start;
			this.latest = latest;
			this.maxBufferSize = maxBufferSize;
		}

		@Override
		public String toString() {
			return "Buffer{" +
					"start='" + start + '\'' +
					", latest='" + latest + '\'' +
					", maxBufferSize='" + maxBufferSize + '\'' +
					'}';
		}
	}

	@SerializedName("metadata-list")
	public ArrayList<Track> trackList;
	@SerializedName("buffer-info")
	public Buffer bufferInfo;

	public AisMetadataItem() {
		//empty
	}

	public AisMetadataItem(Buffer bufferInfo) {
		this.bufferInfo = bufferInfo;
	}

	/**
	 * Returns 0 when buffer info is missing, or when start is null or not a whole number, because
	 * Long.parseLong throws in each case and the exception is swallowed.
	 */
	public long getStart() {
		if (bufferInfo != null) {
			try {
				return Long.parseLong(bufferInfo.start);
			} catch (Exception e) {
				//empty
			}
		}
		return 0;
	}

	public long getLatest() {
		if (bufferInfo != null) {
			try {
				return Long.parseLong(bufferInfo.latest);
			} catch (Exception e) {
				//empty
			}
		}
		return 0;
	}

	/**
	 * getRewindInterval never returns less than an hour, so this is true whenever buffer info
	 * exists, except when the span is exactly one hour. A 30-minute span falls back to 7,200,000
	 * and passes, but 3,600,000 is returned as is and fails the strict check.
	 */
	public boolean isWindowValid() {
		return bufferInfo != null && getRewindInterval() > MIN_WINDOW_LENGTH_MS;
	}


	/**
	 * The span is latest minus start. Any span under an hour is replaced by the two-hour default,
	 * including a negative span or 0 from bounds that don't parse.
	 */
	public long getRewindInterval() {

		if (bufferInfo != null) {
			long interval = getLatest() - getStart();
			if (interval >= MIN_WINDOW_LENGTH_MS) {
				return interval;
			} else {
				//invalid case:

				Log.e(TAG, "DVR window size less than 1 hour(s), so using default value 2 hour(s) (Actual = " + ((getLatest() - getStart()) / (60 * 1000L)) + " minutes)");

				return DEFAULT_REWIND_INTERVAL_MS;
			}
		} else {
			Log.e(TAG, "DVR window size unknown, so using default value 2 hour(s)");
		}

		return DEFAULT_REWIND_INTERVAL_MS;
	}

	public long getValidStartTime(long position) {
		Log.d(TAG, "getValidStartTime(" + position + ")");

		if (isTimeInWindow(position)) {
			return position;
		} else {
			return getStart();
		}
	}

	/**
	 * Unlike getValidStartTime, a position outside the window yields -1 rather than the window
	 * start.
	 */
	public long getValidPauseStartTime(long position) {

		Log.d(TAG, "getValidPauseStartTime(" + position + ")");

		if (isTimeInWindow(position)) {
			return position;
		} else {
			return INVALID_WINDOW_POSITION;
		}
	}

	/**
	 * The window is half-open: with start 1000 and latest 5000, position 1000 is inside and 5000
	 * is not.
	 */
	public boolean isTimeInWindow(long position) {

		if (bufferInfo != null) {
			boolean valid = position >= getStart() && position < getLatest();

			Log.d(TAG, "timeValid: " + valid);
			return valid;
		} else {
			Log.e(TAG, "timeValid: false [No buffer info]");
			return false;
		}
	}

	public boolean isLive() {

		// Live means the newest buffered point is less than 300,000 ms (five minutes) behind the
		// device clock. A latest value ahead of the clock gives a negative gap, which also counts
		// as live.
		if (bufferInfo != null && (System.currentTimeMillis() - getLatest()) < 5 * 60 * 1000) {
			return true;
		}
		return false;
	}

	@Override
	public String toString() {
		return "AisMetadataItem{" +
				"trackList=" + trackList +
				", bufferInfo=" + bufferInfo +
				'}';
	}
}
