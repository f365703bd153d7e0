/*
 * Builds a media-player notification for a Service and makes that service foreground with it,
 * keeping the last content in fields so it can be rebuilt. The create, update and show entry
 * points store their arguments and all end in the nine-argument createNotification, which checks
 * the static enabled flag and app background state. It then picks a RemoteViews layout or a
 * standard MediaStyle builder. Both builders cancel the old notification, scale artwork to a
 * square, create a channel on Android O and later, and wire buttons to intents naming actions on
 * the service itself. startForeground is posted to the main looper, and cancel stops foreground
 * mode.
 */
package com.renvolia.framework.player;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.RemoteViews;

import androidx.media.app.NotificationCompat;

import com.renvolia.framework.R;
import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.notification.AimPlayerNotificationProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * Each build reads onDemand, mediaButtonConfig, subText and the static flags at the moment it
 * runs, so their setters change nothing visible until the next show, create or update call.
 */
public class StreamingServiceNotification implements AimPlayerNotificationProtocol {

	/** Static vars for enabling/disabling notifications **/
	public static boolean enabled = true;
	/**
	 * Static and shared by all instances; when true, every device gets the RemoteViews layout, not
	 * only the three models checked in createNotification.
	 */
	public static boolean useCustomNotification = false;

	/** Member vars **/
	private Notification notification;
	private NotificationManager notificationManager;
	/**
	 * Set once a build has been requested, before the main-thread startForeground call has run;
	 * cleared only by cancel.
	 */
	protected boolean isShowing;
	/**
	 * Public and written directly by setTickerText; a new value shows only when the notification
	 * is next rebuilt.
	 */
	public String tickerText;
	/**
	 * Tapping the notification body fires this intent, which opens appClass; both builders reuse
	 * it.
	 */
	private PendingIntent contentIntent;
	private Intent notificationIntent;
	private Class<?> appClass;
	private Service thisService;
	/**
	 * Bound to the main looper so startForeground always runs on the UI thread, whichever thread
	 * asked for the notification.
	 */
	private Handler uiThreadHandler = new Handler(Looper.getMainLooper());
	private String messageTitle;
	private String messageText;
	private int icon;
	private int notificationId;
	private Bitmap largeImage;
	/**
	 * Chooses the button set: true gives a pause/play toggle using PAUSE_ONDEMAND, false gives
	 * stop/play.
	 */
	private boolean onDemand;
	private boolean isPlaying, isPaused;
	private String subText;
	/**
	 * When null, each builder falls back to one default button; otherwise the config's buttons and
	 * compact-view indexes are used.
	 */
	private MediaButtonConfig mediaButtonConfig;

	/** when set, the notification is only posted while the app is in the background **/
	private boolean newNotificationBehaviour;

	private boolean showPrev, showNext, showSkipFwd, showSkipRwd, showPrevOff, showNextOff, showSkipFwdOff, showSkipRwdOff, showStop;

	/**
	 * Needs a Service, which supplies the NotificationManager, resources, package name and the
	 * class that button intents are sent to.
	 */
	public StreamingServiceNotification(final Service thisService, final Class<?> appClass, final String im, final boolean newNotificationBehaviour) {

		icon = 0;
		onDemand = false;
		showPrev = showNext = showSkipFwd = showSkipRwd = showStop = false;
		showPrevOff = showNextOff = showSkipFwdOff = showSkipRwdOff = false;
		
		this.appClass = appClass;
		this.thisService = thisService;
		this.newNotificationBehaviour = newNotificationBehaviour;
		notificationManager = (NotificationManager) thisService.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any notifications this app already posted, so a fresh instance never sits beside
		// an old one.
		notificationManager.cancelAll();
		notificationIntent = new Intent(thisService, appClass);
		// Request code 0 and no flags, so a matching PendingIntent that already exists is reused,
		// not replaced.
		contentIntent = PendingIntent.getActivity(thisService, 0, notificationIntent, 0);

	}

	public StreamingServiceNotification(final Service thisService, final Class<?> appClass, final String im) {
		this(thisService, appClass, im, false);
	}
	
	
	/**
	 * show the notification
	 * using the last stored settings
	 */
	@Override
	public void showNotification() {
		// Always asks for an ongoing notification; only the updateNotification overloads that take
		// showInForeground can pass false.
		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);
	}

	@Override
	public void setOnDemand(final boolean status) {
		onDemand = status;
	}

	@Override
	public void setMediaButtons(MediaButtonConfig mediaButtonConfig) {
		this.mediaButtonConfig = mediaButtonConfig;
	}
	
	/**
	 * store the provided info and show the notification
	 */
	@Override
	public void createNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, boolean isPaused) {

		// Stored first so a later showNotification, for example after the app moves to the
		// background, can rebuild the same content.
		notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;

		showNotification();

	}

	/**
	 * create notification with provided info
	 */
	@Override
	public void createNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, final boolean isPaused, final boolean showInForeground) {

		// double check to ensure we want to show the notification
		if (enabled) {

			// with the new behaviour nothing is posted while the app is in the foreground
			if (!MainApplication.isBackground() && newNotificationBehaviour) {
				// Returns without touching isShowing, so a notification already up stays up and
				// isShowing keeps its old value.
				return;
			}

			// Three listed device models always get the RemoteViews layout; all other devices get
			// it only when useCustomNotification is set.
			if (!Build.MODEL.equals("ALE-L21") && !Build.MODEL.equals("GRA_L09") && !Build.MODEL.equals("Y560-L01") && !useCustomNotification)
				standardNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, showInForeground);
			else
				customNotification(id, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, showInForeground);
			// Reached only when enabled is true and the new-behaviour check did not return early.
			isShowing = true;

		}

	}

	/**
	 * create custom notification with provided info
	 */
	private void customNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, final boolean isPaused, final boolean showInForeground) {

		final long when = System.currentTimeMillis();

		this.icon = icon;

		// Drops the previous notification with this id before a new one is built for it.
		notificationManager.cancel(id);

		// 72 dp in pixels for this screen; at a density of 3 this is 216, and the cast truncates
		// any fraction.
		final float treshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, thisService.getResources().getDisplayMetrics());

		Bitmap scaled = null;

		// With no artwork the small-icon resource is decoded and scaled, so the art slot still
		// shows something.
		if (largeImage == null) {

			Bitmap bitmap = getBitmapFromRes(icon);

			scaled = scaleImage(bitmap, (int) treshold, (int) treshold);

		} else {

			scaled = scaleImage(largeImage, (int) treshold, (int) treshold);

		}

		final NotificationCompat.MediaStyle mediaStyle = new NotificationCompat.MediaStyle();

		// get the App_name for the channel name
		String name = ((Service) thisService).getString(R.string.app_name);

		// android O+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			// The app name is both the channel id and its visible name. Creating an existing
			// channel again does not change its importance or sound, so later calls cost little.
			NotificationChannel mChannel = new NotificationChannel(name, name, importance);
			mChannel.setDescription(name);
			mChannel.setSound(null, null);
			mChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(mChannel);

		}

		// Passes the channel id that was just created; below O the id is ignored.
		final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder((Context) thisService, name);

		builder.setContentIntent(contentIntent);
		builder.setTicker(tickerText);
		builder.setSmallIcon(icon);
		// Used only below Android O; on O and later the channel importance governs.
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setAutoCancel(false);
		// An ongoing notification cannot be swiped away; showInForeground is true unless an update
		// overload passes false.
		builder.setOngoing(showInForeground);
		builder.setLocalOnly(true);
		builder.setStyle(mediaStyle);
		builder.setWhen(when);

		// The action is the service's package name plus a suffix, so the service receives STOP
		// when playing and PLAY when not.
		final Intent playStopIntent = new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass());
		// Every PendingIntent here uses request code 123, so they differ only by action; with
		// flags 0 an existing match is reused.
		final PendingIntent playStopPIntent = PendingIntent.getService(thisService, 123, playStopIntent, 0); // call request code 123 for everything this service will do...

		final Intent pauseOnDemandIntent = new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass());
		final PendingIntent pauseOnDemandPIntent = PendingIntent.getService(thisService, 123, pauseOnDemandIntent, 0); // call request code 123 for everything this service will do...

		final RemoteViews notificationViewCollapsed = new RemoteViews(thisService.getPackageName(), R.layout.streaming_notification);
		final RemoteViews notificationViewExpanded = new RemoteViews(thisService.getPackageName(), R.layout.streaming_notification_expanded);

		// set the UI based on onDemand or not
		if (onDemand) {

			notificationViewCollapsed.setImageViewBitmap(R.id.imgVwArt, scaled);
			// On demand, the pause image shows only while playing and not paused; in every other
			// state the play image shows.
			notificationViewCollapsed.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying && !isPaused ? R.drawable.pause_button : R.drawable.play_button);
			notificationViewCollapsed.setTextViewText(R.id.txtVwTitle, messageTitle);
			notificationViewCollapsed.setTextViewText(R.id.txtVwText, messageText);
			notificationViewCollapsed.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pauseOnDemandPIntent);

			notificationViewExpanded.setImageViewBitmap(R.id.imgVwArt, scaled);
			notificationViewExpanded.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying && !isPaused ? R.drawable.pause_button : R.drawable.play_button);
			notificationViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
			notificationViewExpanded.setTextViewText(R.id.txtVwText, messageText);
			notificationViewExpanded.setOnClickPendingIntent(R.id.btnPlayerPlayStop, pauseOnDemandPIntent);

		} else {

			notificationViewCollapsed.setImageViewBitmap(R.id.imgVwArt, scaled);
			// For live streams pause is never offered: stop shows while playing, play otherwise.
			notificationViewCollapsed.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying ? R.drawable.stop_button : R.drawable.play_button);
			notificationViewCollapsed.setTextViewText(R.id.txtVwTitle, messageTitle);
			notificationViewCollapsed.setTextViewText(R.id.txtVwText, messageText);
			notificationViewCollapsed.setOnClickPendingIntent(R.id.btnPlayerPlayStop, playStopPIntent);

			notificationViewExpanded.setImageViewBitmap(R.id.imgVwArt, scaled);
			notificationViewExpanded.setImageViewResource(R.id.btnPlayerPlayStop, isPlaying ? R.drawable.stop_button : R.drawable.play_button);
			notificationViewExpanded.setTextViewText(R.id.txtVwTitle, messageTitle);
			notificationViewExpanded.setTextViewText(R.id.txtVwText, messageText);
			notificationViewExpanded.setOnClickPendingIntent(R.id.btnPlayerPlayStop, playStopPIntent);

		}

		notification = builder.build();
		// The custom views are set after build and replace the layout the builder made, so only
		// ticker, icon and flags come from the builder.
		notification.contentView = notificationViewCollapsed;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notification.bigContentView = notificationViewExpanded;
		}

		// The Runnable reads the notification field when it runs, so if another build finishes
		// first, the later notification is the one posted.
		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				((Service) thisService).startForeground(id, notification);
			}

		});

	}

	@Deprecated
	private void standardNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, boolean isPaused, final boolean showInForeground) {

		final long when = System.currentTimeMillis();

		this.icon = icon;

		notificationManager.cancel(id);

		// Lollipop and later use the framework MediaStyle; older releases take the compat branch
		// at the end.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			Notification.MediaStyle mediaStyle = new Notification.MediaStyle();

			Notification.Builder builder = new Notification.Builder((Context) thisService).setContentIntent(contentIntent).setTicker(tickerText).setSmallIcon(icon);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				String name = thisService.getString(R.string.app_name);
				NotificationChannel mChannel = new NotificationChannel(name, name, NotificationManager.IMPORTANCE_DEFAULT);
				mChannel.setDescription(name);
				mChannel.setSound(null, null);
				mChannel.setShowBadge(false);
				notificationManager.createNotificationChannel(mChannel);
				// This builder gets its channel id only on O and later; older releases have no
				// channels.
				builder.setChannelId(name);
			}

			final float treshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, thisService.getResources().getDisplayMetrics());

			Bitmap scaled = null;

			if (largeImage == null) {

				Bitmap bitmap = getBitmapFromRes(icon);

				scaled = scaleImage(bitmap, (int) treshold, (int) treshold);

			} else {

				scaled = scaleImage(largeImage, (int) treshold, (int) treshold);

			}

			// The scaled art may be null if decoding or scaling failed; the builder then has no
			// large icon.
			builder.setLargeIcon(scaled);
			builder.setContentTitle(messageTitle);
			builder.setContentText(messageText);
			builder.setAutoCancel(false);
			builder.setOngoing(showInForeground);
			builder.setLocalOnly(true);
			builder.setStyle(mediaStyle);
			// The time is still stored but hidden from the notification.
			builder.setShowWhen(false);
			builder.setWhen(when);

			// Only this path shows subText; the RemoteViews layout ignores it.
			if (subText != null) {
				builder.setSubText(subText);
			}

			if (onDemand) {

				if (mediaButtonConfig == null) {

					// Default on-demand button: one pause/play action, shown in compact view as
					// index 0.
					builder.addAction(isPlaying && !isPaused ? R.drawable.pause : R.drawable.play, "Play/Pause", PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0));
					mediaStyle.setShowActionsInCompactView(0);

				} else {

					// The action each config button became, or -1 for a button left out.
					List<Integer> buttonActions = new ArrayList<>();
					// Counts actions actually added, giving each config button its action index.
					int actions = 0;
					for (MediaButtonItem item : mediaButtonConfig.getButtons()) {

						// PAUSE_ONDEMAND is added only while not paused and PLAY only while
						// paused, so exactly one of them shows at a time.
						if (item.getAction().equals(".action.PAUSE_ONDEMAND")) {

							if (!isPaused) {
								builder.addAction(item.getImageResourceId(), item.getName(), PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + item.getAction(), null, thisService, thisService.getClass()), 0));
							}

						} else if (item.getAction().equals(".action.PLAY")) {

							if (isPaused) {
								builder.addAction(item.getImageResourceId(), item.getName(), PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + item.getAction(), null, thisService, thisService.getClass()), 0));
							}

						} else {
							builder.addAction(item.getImageResourceId(), item.getName(), PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + item.getAction(), null, thisService, thisService.getClass()), 0));
						}
						// Matches the play or pause button skipped above, giving it -1. Example:
						// buttons PREV, PAUSE_ONDEMAND, PLAY, NEXT while playing give 0, 1, -1, 2.
						boolean left = item.getAction().equals(isPaused ? ".action.PAUSE_ONDEMAND" : ".action.PLAY");
						buttonActions.add(left ? -1 : actions++);

					}

					// The compact-view indexes count the config's buttons. Each is moved onto the
					// action its button became, and one whose button was left out is dropped.
					List<Integer> compactActions = new ArrayList<>();
					// Each index must be below the config's button count or get throws. With the
					// example above, indexes 0, 1, 2 become actions 0 and 1.
					for (int index : mediaButtonConfig.getCompactViewButtonIndexes()) {
						if (buttonActions.get(index) >= 0) compactActions.add(buttonActions.get(index));
					}
					// MediaStyle limits how many compact actions it accepts, so the config's index
					// list must stay within that limit.
					mediaStyle.setShowActionsInCompactView(compactActions.stream().mapToInt(Integer::intValue).toArray());

				}

			} else {

				if (mediaButtonConfig == null) {

					builder.addAction(isPlaying ? R.drawable.stop : R.drawable.play, "Stop", PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + (isPlaying ? ".action.STOP" : ".action.PLAY"), null, thisService, thisService.getClass()), 0));
					mediaStyle.setShowActionsInCompactView(0);

				} else {

					for (MediaButtonItem item : mediaButtonConfig.getButtons()) {

						// Outside on-demand mode every config button is added, so each config
						// index is also its action index.
						builder.addAction(item.getImageResourceId(), item.getName(), PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + item.getAction(), null, thisService, thisService.getClass()), 0));
						mediaStyle.setShowActionsInCompactView(0);

					}

					// Replaces the index 0 set inside the loop with the config's own indexes,
					// unmapped.
					mediaStyle.setShowActionsInCompactView(mediaButtonConfig.getCompactViewButtonIndexes());

				}

			}

			notification = builder.build();

		} else {

			// Below Lollipop the art is 48 dp square; at density 2 that is 96 pixels.
			final float treshold = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, thisService.getResources().getDisplayMetrics());

			Bitmap scaled = null;

			if (largeImage == null) {

				Bitmap bitmap = getBitmapFromRes(icon);

				scaled = scaleImage(bitmap, (int) treshold, (int) treshold);

			} else {

				scaled = scaleImage(largeImage, (int) treshold, (int) treshold);

			}

			// Channel-less compat builder with no media style; one button is attached below.
			final androidx.core.app.NotificationCompat.Builder builder = new androidx.core.app.NotificationCompat.Builder((Context) thisService);

			builder.setContentIntent(contentIntent);
			builder.setTicker(tickerText);
			builder.setContentTitle(messageTitle);
			builder.setContentText(messageText);
			builder.setSmallIcon(icon);
			builder.setLargeIcon(scaled);
			builder.setAutoCancel(false);
			builder.setOngoing(showInForeground);
			builder.setLocalOnly(true);
			builder.setWhen(when);

			if (onDemand) {
				builder.addAction(R.drawable.play_pause, "Play/Pause", PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.PAUSE_ONDEMAND", null, thisService, thisService.getClass()), 0)); // call request code 123 for everything this service will do...
			} else {
				builder.addAction(R.drawable.stop, "Stop", PendingIntent.getService(thisService, 123, new Intent(thisService.getClass().getPackage().getName() + ".action.STOP", null, thisService, thisService.getClass()), 0)); // call request code 123 for everything this service will do...
			}

			notification = builder.build();

		}

		uiThreadHandler.post(new Runnable() {

			@Override
			public void run() {
				// A RuntimeException from startForeground is printed and swallowed, so the main
				// thread keeps running; the custom path has no such catch.
				try {
					((Service) thisService).startForeground(id, notification);
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
			}

		});

	}

	/**
	 * get Bitmap from provided resource id
	 * Override the method if you need to provide different behaviour
	 * 
	 * @param resId
	 */
	public Bitmap getBitmapFromRes(int resId) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel, not the 4 of ARGB_8888, at the cost of transparency.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inPurgeable = true;
		options.inSampleSize = 1;

		Bitmap bmp = null;

		try {

			// decodeResource returns null for a resource it cannot decode, and a caught exception
			// also leaves null, so callers must allow null.
			bmp = BitmapFactory.decodeResource(thisService.getResources(), resId, options);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return bmp;

	}

	/**
	 * Draws the bitmap into a new newWidth by newHeight ARGB canvas, fitted to the width. Example:
	 * 400x300 into 216x216 gives scale 0.54, height 162, offset (216-162)/2 = 27 pixels.
	 */
	private Bitmap scaleImage(Bitmap bitmap, int newWidth, int newHeight) {

		try {

			Bitmap scaledDrawable = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
			// Scale comes from width only, so a source taller than wide overflows the target
			// height and is clipped evenly top and bottom.
			float scale = newWidth / (float) bitmap.getWidth();

			// fit to the width and centre vertically
			Matrix scaleMatrix = new Matrix();
			scaleMatrix.postTranslate(0, (newHeight - bitmap.getHeight() * scale) / 2);
			// preScale puts the scale before the earlier translate, so points are scaled first and
			// then moved down by the offset.
			scaleMatrix.preScale(scale, scale);

			Canvas canvas = new Canvas(scaledDrawable);
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			canvas.drawBitmap(bitmap, scaleMatrix, paint);

			return scaledDrawable;

		} catch (Exception e) {

			// Any failure, such as a null source bitmap, yields null and no artwork, not an
			// exception.
			return null;

		}

	}

	/**
	 * update notification with provided info
	 */
	@Override
	public void updateNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, boolean isPaused) {

		// Leaves subText as it was, so a sub text set by an earlier update still shows.
		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;

		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);

	}

	/**
	 * update notification with provided info and sub text
	 */
	@Override
	public void updateNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final String subText, final boolean isPlaying, boolean isPaused) {

		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;

		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, true);

	}

	/**
	 * update notification with provided info, clearing the sub text
	 */
	@Override
	public void updateNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final boolean isPlaying, boolean isPaused, final boolean showInForeground) {

		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		// Unlike the other overloads, this one clears the sub text, so it vanishes from the next
		// build.
		subText = null;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;

		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, showInForeground);

	}

	/**
	 * update notification with provided info and sub text
	 */
	@Override
	public void updateNotification(final int id, final int icon, final Bitmap largeImage, final String tickerText, final String messageTitle, final String messageText, final String subText, final boolean isPlaying, boolean isPaused, final boolean showInForeground) {

		this.notificationId = id;
		this.icon = icon;
		this.largeImage = largeImage;
		this.tickerText = tickerText;
		this.messageTitle = messageTitle;
		this.messageText = messageText;
		this.subText = subText;
		this.isPlaying = isPlaying;
		this.isPaused = isPaused;

		createNotification(notificationId, icon, largeImage, tickerText, messageTitle, messageText, isPlaying, isPaused, showInForeground);

	}

	@Override
	public boolean isShowing() {
		// Reflects requests, not whether the system actually shows the notification.
		return isShowing;
	}

	/**
	 * update ticker text of the notification
	 * 
	 * @param tickerText
	 */
	@Override
	public void setTickerText(String tickerText) {
		// Stores only; the new ticker appears on the next showNotification or create call.
		this.tickerText = tickerText;
	}

	/**
	 * when enabled, the notification is only posted while the app is in the background
	 * 
	 * @param newNotificationBehaviour
	 */
	@Override
	public void setUseNewNotificationBehaviour(boolean newNotificationBehaviour) {
		this.newNotificationBehaviour = newNotificationBehaviour;
	}

	@Override
	public void setShowNewNotificationInForeground(boolean show) {
	}

	@Override
	public void cancel(final int id) {

		// Removes the foreground notification whatever id is passed, since the service has just
		// one.
		thisService.stopForeground(true);
		isShowing = false;

	}

	public void showControls(boolean rwd, boolean fwd, boolean stop, boolean prev, boolean next, boolean rwdOff, boolean fwdOff, boolean prevOff, boolean nextOff) {

		this.showSkipRwd = rwd;
		this.showSkipFwd = fwd;
		this.showStop = stop;
		this.showPrev = prev;
		this.showNext = next;
		this.showSkipRwdOff = rwdOff;
		this.showSkipFwdOff = fwdOff;
		this.showPrevOff = prevOff;
		this.showNextOff = nextOff;

	}

}
