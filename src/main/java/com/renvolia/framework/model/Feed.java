package com.renvolia.framework.model;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.renvolia.framework.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.xml.sax.InputSource;

/**
 * This is the base class for model objects
 * Most of the implementation comes from here
 */
@Deprecated
public class Feed extends Observable implements Runnable {

	/** Update interval value meaning the feed is not updated repeatedly */
	public static final int FEED_NO_UPDATE = -1;

	/** Connection timeout in milliseconds */
	private static final int CONNECTION_TIMEOUT = 5000;

	/** Timeout for feed to load */
	private static final int LOAD_TIMEOUT = 10000;

	/** Read timeout in milliseconds */
	private static final int READ_TIMEOUT = 5000;

	/** Maximum load errors */
	private static final int MAX_LOAD_ERRORS = 4;

	/** Cache for storing last modified times for cached feeds */
	private static Settings modifiedDates;

	/** Thread to handle updates */
	private FeedThread updateThread;

	/** Is the feed in the background */
	public static boolean background;

	/** Has this feed just loaded */
	private boolean loaded = false;

	/** Controls maximum number of errors (generally network errors) per feed request */
	private int maxLoadErrors = MAX_LOAD_ERRORS;

	/** Time in milliseconds to wait when trying to establish a connection before giving up */
	private int connectionTimeout = CONNECTION_TIMEOUT;

	/** Time in milliseconds to wait for data to be available to read before giving up */
	private int readTimeout = READ_TIMEOUT;

	/** Time in milliseconds to wait for feed to load */
	private int loadTimeout = LOAD_TIMEOUT;

	/** Data to be set as POST data */
	private HttpEntity postData = null;

	/** The url of the xml */
	protected String url = null;

	/** Android Specific: The document builder */
	protected DocumentBuilder builder = null;

	/** Android Specific: The context */
	protected Context context = null;

	/** Difference between the phones time and http servers time */
	public static int httpServerOffset = 0;

	/** The actual http server time offset on the last feed */
	private int feedHttpServerOffset = 0;

	/** The time interval that updates will take place */
	private int updateInterval = Feed.FEED_NO_UPDATE;

	/** Indicates that the data has loaded at least once - used to flag when the feed object can be used */
	private boolean dataLoaded = false;

	/** Ignore if the url has not been modified */
	private boolean ignoreUnmodified = false;

	/** For use with the ignore unmodified flag - stores the last modified date for the feed */
	private String lastModified = null;

	/** Count errors (generally network errors) and disable if there have been too many */
	private int errorCount = 0;

	/** Used for HTTP Authorization */
	private String username = null;

	/** Used for HTTP Authorization */
	private String password = null;

	/** Android Specific: The document builder factory */
	private DocumentBuilderFactory factory = null;

	/** Flag to enabled caching the loaded file */
	private boolean cache = false;

	/** Flag to ignore SSL certificate checks */
	private boolean ignoreSSLCertificate = false;

	/** The type of host (from dynamic host manager) to use for url (null if not to use dynamic host manager) */
	private String hostType = null;

	/** Flag to keep background updates happening */
	private boolean backgroundUpdate = false;

	/** Is the feed paused or not */
	private boolean paused = false;

	/** The running state of the feed */
	public boolean feedRunning = false;

	/** If to use the if-modified-since feature of HTTP - enabled by default */
	private boolean useIfModifiedSinceHeader = true;

	/** The last time the http server responded with (the 'Date' response field) */
	private String responseDate = null;

	/**
	 * Constructor - runs through the factory and creates the builder that will create documents
	 */
	public Feed() {

		// Namespace awareness is switched on so subclasses can parse documents that use prefixed
		// or namespaced elements.
		factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);

		try {
			// If the parser cannot be configured the exception is swallowed and builder stays
			// null, so subclasses must cope with a null builder.
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e1) {
		}

	}

	/**
	 * Parse the data into this object
	 * 
	 * @param inputStream
	 */
	public void parseData(final InputStream inputStream) {
		parseData(new InputSource(inputStream));
	}

	/**
	 * Parse the data into this object
	 * 
	 * @param inputSource
	 *            - the input source to start parsing
	 */
	public void parseData(final InputSource inputSource) {
	}

	/**
	 * Get the update interval
	 * 
	 * @return The update interval in seconds
	 */
	public int getUpdateInterval() {
		// The interval is stored in milliseconds, so this integer division truncates.
		// FEED_NO_UPDATE (-1) was stored as -1000 and reads back as -1.
		return updateInterval / 1000;
	}

	/**
	 * Update the feed every time period interval
	 * 
	 * @param seconds
	 *            time to wait between updates
	 */
	public void setUpdateInterval(final int seconds) {
		// Stored in milliseconds because Thread.sleep takes milliseconds. For example, 30 seconds
		// becomes 30000.
		updateInterval = seconds * 1000;
	}

	/**
	 * Number of attempts to fetch and load the feed can be set prior to giving up (use a number greater than zero to always get one chance)
	 * 
	 * @param loadRetries
	 *            - the maximum number of attempts to fetch and load the feed
	 */
	public void setMaxLoadErrors(int loadRetries) {
		// Compared against the error count before it is incremented. With the default of 4, the
		// feed gives up on the fifth consecutive failure. A value of 0 or 1 gives up after the
		// first failure.
		maxLoadErrors = loadRetries;
	}

	/**
	 * Set the time in milliseconds to wait when trying to establish a connection before giving up
	 * 
	 * @param connectionTimeout
	 *            Time in milliseconds to wait when trying to establish a connection before giving up
	 */
	public void setConnectTimeout(final int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Time in milliseconds to wait for data to be available to read before giving up
	 * 
	 * @param readTimeout
	 *            Time in milliseconds to wait when trying to read data before giving up
	 */
	public void setReadTimeout(final int readTimeout) {
		this.readTimeout = readTimeout;
	}

	/**
	 * Time in milliseconds to wait for feed to load
	 * 
	 * @param loadTimeout
	 *            Time in milliseconds to wait for feed to load
	 */
	public void setLoadTimeout(final int loadTimeout) {
		this.loadTimeout = loadTimeout;
	}

	/**
	 * This method will return the difference between the http servers time and the phones time. This can be used to ensure that regardless of wrong
	 * time all times can be trusted as long as the difference is added each time
	 */
	public long getHttpServerOffset() {
		return feedHttpServerOffset;
	}

	/**
	 * Run through a loop fetching updates from the server when updateInterval is > 0
	 */
	public void run() {

		feedRunning = true;

		// This cast requires run() to execute on a FeedThread started by startFeed(). Calling
		// run() directly, or from another thread, throws ClassCastException. The stopped flag lets
		// stopFeed() end the loop even if the interrupt is cleared below.
		while (feedRunning && !Thread.interrupted() && !((FeedThread) Thread.currentThread()).stopped) {

			// backgroundUpdate overrides every other condition. Otherwise the feed fetches only
			// when it is not paused, the app is not in the background, and someone is observing.
			if(backgroundUpdate || (!paused && !background && countObservers() != 0)) {

				// if there is a url attempt to open the xml
				if (url != null) {
					try {

						String modified = null;

						// A HEAD request reads Last-Modified cheaply, so an unchanged feed is not
						// downloaded and parsed again.
						if (ignoreUnmodified) {

							HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
							con.setRequestMethod("HEAD");
							con.setDefaultUseCaches(false);
							con.setUseCaches(false);
							con.setRequestProperty("Cache-Control", "no-cache");
							con.setRequestProperty("Pragma", "no-cache");

							if (username != null && password != null) {
								con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
							}
							con.connect();
							modified = con.getHeaderField("Last-Modified");
							con.disconnect();
						}

						// A full load happens whenever comparison is impossible (the flag is off,
						// the header is absent, or this is the first pass) or the date has
						// changed.
						if (ignoreUnmodified == false || modified == null || lastModified == null || !lastModified.equals(modified)) {

							Log.d("Requesting and parsing a new feed [" + url + "]");

							// The date is recorded only after a successful load, so a failed
							// load is retried on a later pass.
							if (!load()) {
								throw new Exception("Failed to load feed");
							}

							lastModified = modified;
						}

					} catch (Exception e) {
						// failed to open or load the feed
						Log.e("Exception [" + e.getMessage() + "]");
						Log.e("Class: " + getClass().getSimpleName());
						Log.e("URL: " + url);
						Log.e("maxLoadErrors: " + maxLoadErrors);

						// This returns the count before incrementing, so the first failure yields
						// 0.
						int count = incrementErrorCount();

						// On giving up, observers receive an Exception rather than the feed
						// object, so they must check the argument type.
						if (count >= maxLoadErrors) {
							Log.e("Failed to open feed...");
							feedRunning = false;
							setChanged();
							notifyObservers(new Exception("Failed to open feed"));
						} else {
							Log.e("Trying again...");
						}

						try {
							// A fixed 5 second back-off is used. The continue skips both the
							// normal update sleep and the error-count reset, so consecutive
							// failures accumulate.
							Thread.sleep(5000);
						} catch (InterruptedException e2) {
							// An interrupt from stopFeed() ends the loop. Any other interrupt has
							// its flag cleared so the next sleep does not fail immediately.
							if (!feedRunning)
								break;
							else
								Thread.interrupted();
						}
						continue;
					}
				} else {

					Log.e("URL == null");
					// A null url does not stop the loop. Observers are notified again on every
					// pass, once per update interval.
					setChanged();
					notifyObservers(new Exception("URL cannot be null"));
				}

				// sleep and then continue
				if (updateInterval > 0) {
					try {
						Thread.sleep(updateInterval);
					} catch (InterruptedException e) {
						if (!feedRunning)
							break;
						else
							Thread.interrupted();
					}
				} else
					feedRunning = false;

				// The count is reset only after a pass that reached here, meaning one that did not
				// throw.
				clearErrorCount();
			} else {
				// Idle polling: while paused, in the background or unobserved, the thread rechecks
				// every 2.5 seconds.
				try {
					// if the thread gets sleeping it is important the interrupted call is done on wake to reset the state
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					if (!feedRunning)
						break;
					else
						Thread.interrupted();
				}
			}
		}
	}

	/**
	 * Start the feed
	 */
	public synchronized void startFeed() {

		// At most one update thread exists per feed. Repeat calls while it runs do nothing.
		if (updateThread == null || !updateThread.isAlive()) {

			updateThread = new FeedThread(this);
			// Daemon, so a running feed never keeps the process alive.
			updateThread.setDaemon(true);
			updateThread.start();
		}
	}

	/**
	 * Stop running the feed (safe to call whether or not a feed is running and can safely be called again to stop it)
	 */
	public synchronized void stopFeed() {

		FeedThread thread = updateThread;
		if (thread != null) {
			// stopped is set before the interrupt so the woken thread sees it and leaves the loop,
			// rather than clearing the interrupt and continuing.
			feedRunning = false;
			thread.stopped = true;
			updateThread = null;
			thread.interrupt();
		}
	}

	/**
	 * Increase error counter (needs to be synchronized due to the error counter can be modified during a loop)
	 */
	private synchronized int incrementErrorCount() {

		// Post-increment: the caller sees the value before this failure is counted.
		return errorCount++;
	}

	/**
	 * Clear error counter (needs to be synchronized due to the error counter can be modified during a loop)
	 */
	private synchronized void clearErrorCount() {

		errorCount = 0;
	}

	/**
	 * Load the url on a different thread and then send the results back to this object (and the actual thread completes after this has been done)
	 */
	private class TimeoutCheck extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// This runs on the AsyncTask executor. load() polls the loaded field from the
				// calling thread.
				loaded = loadFeed();
			} catch (Exception e) {
			}
			return null;
		}

	}

	/**
	 * Load the feed from the server
	 * @return Whether the feed loaded before the load timeout
	 */
	public boolean load() {
		
		Log.d("TIME load(" + url + ")");
		
		loaded = false;
		
		TimeoutCheck check = new TimeoutCheck();
		check.execute();
		
		int count = 0;
				
		try {
				
			
			// The wait polls every 250 ms. The default 10000 ms timeout allows at most 40 polls,
			// so the effective timeout is rounded up to a multiple of 250.
			while(!loaded && count < loadTimeout) {
				Log.d("TIME Waiting [" + url + "]");
				Thread.sleep(250);
				count += 250;
			}
			
		} catch (InterruptedException e) {
			// The interrupt status is restored so that run() can notice a stop request.
			Thread.currentThread().interrupt();
		}
		
		if(!loaded) {
			
			Log.d("TIME Failed to load [" + url + "]");
		} else {
			
			Log.d("TIME Loaded [" + url + "]");
		}
		
		// Cancelling after a timeout only signals the task. A loadFeed() still in progress may
		// finish and call parseData later.
		if(!check.isCancelled()) {
			
			check.cancel(true);
		}
		
		return loaded;
	}
	
	/**
	 * Load the url from the server to be processed, if Cache is enabled the results are stored on the cache directory.
	 * 
	 * @return Whether the loading was successful
	 */
	public boolean loadFeed() {

		URI uri = null;

		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			Log.d("URISyntaxException: " + e.getMessage());
			handleError(HttpStatus.SC_NOT_FOUND);
			return false;
		}

		// The cache file name is the URL path with slashes replaced, for example
		// "/news/latest.xml" becomes "_news_latest.xml". Host and query are not part of the key,
		// so URLs differing only in those share one cache file.
		String cacheKey = uri.getPath().replace("/", "_");

		try {

			HttpClient httpClient;
			if (ignoreSSLCertificate) {

				httpClient = getNewHttpClient();

			} else {
				httpClient = new DefaultHttpClient();
			}

			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
			HttpConnectionParams.setSoTimeout(params, readTimeout);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
			HttpConnectionParams.setSoTimeout(httpClient.getParams(), readTimeout);

			long reqTime = new Date().getTime();
			HttpResponse response;
			if (postData == null) {
				HttpGet get = new HttpGet(uri);
				setContentType(get);

				if (username != null && password != null) {
					get.setHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
				}

				get.setHeader("Accept-Encoding", "gzip");

				// The conditional header is sent only when caching is on and a date was stored
				// from an earlier cached 200 response. A 304 reply then falls through to
				// loadFromCache.
				if (useIfModifiedSinceHeader && modifiedDates != null && cache && modifiedDates.contains(url)) {

					Log.e("If-Modified-Since:" + modifiedDates.getString(url));

					get.setHeader("If-Modified-Since", modifiedDates.getString(url));
				}

				try {
					response = httpClient.execute(get);
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					return false;
				}
			} else {
				HttpPost post = new HttpPost(uri);
				post.setEntity(postData);
				setContentType(post);

				if (username != null && password != null) {
					post.setHeader("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
				}

				if (useIfModifiedSinceHeader && modifiedDates != null && cache && modifiedDates.contains(url)) {

					post.setHeader("If-Modified-Since", modifiedDates.getString(url));
				}

				post.setHeader("Accept-Encoding", "gzip");

				try {
					response = httpClient.execute(post);
				} catch (IllegalStateException e) {
					Log.e("IllegalStateException: " + e.getMessage());
					Log.e("Class: " + getClass().getSimpleName());
					Log.e("URL: " + url);
					e.printStackTrace();
					return false;
				}
			}

			long resTime = new Date().getTime();

			if (hostType != null) {
				// Round-trip time in milliseconds, measured around execute(), so it excludes
				// reading the body.
				DynamicHostManager.getInstance().setResponseTime(hostType, url, resTime - reqTime);
			}

			int responseCode = response.getStatusLine().getStatusCode();
			
			if (responseCode == HttpStatus.SC_OK) {

				if (response.containsHeader("Date")) {
					responseDate = response.getFirstHeader("Date").getValue();
				}

				HttpEntity responseEntity = response.getEntity();

				InputStream inputStream = responseEntity.getContent();

				// ENTITY HANDLING - CHECK IF THE CONTENT IS GZIP COMPRESSED
				Header contentEncoding = response.getFirstHeader("Content-Encoding");

				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {

					inputStream = new GZIPInputStream(inputStream);
				}

				// This is set before parsing, so hasDataLoaded() can be true even if parseData
				// then fails.
				dataLoaded = true;

				try {
					
					Header dateHeader = response.getFirstHeader("Date");
					
					if (dateHeader != null && dateHeader.getValue() != null) {
	
						GregorianCalendar gc = new GregorianCalendar();
						gc.setTime(DateUtils.parseDate(dateHeader.getValue()));
	
						// The value is local time minus server time. For example, if the phone
						// reads 12:00:05 and the server sends 12:00:00, the offset is +5000 ms. A
						// cast to int holds about ±24 days.
						feedHttpServerOffset = (int) (new Date().getTime() - gc.getTimeInMillis());
					}
					
				} catch (Exception e) {
				}

				if (cache && context != null) {

					File targetDirectory = context.getCacheDir();
					File outputFile = new File(targetDirectory, cacheKey);

					try {

						// The body is written to the cache file in full first and then parsed from
						// the file, so the cache always holds the last successful download.
						BufferedInputStream in = new BufferedInputStream(inputStream);
						outputFile.createNewFile();

						FileOutputStream fos = new FileOutputStream(outputFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);

						byte[] buffer = new byte[32 * 1024];
						int bytesRead = 0;

						while ((bytesRead = in.read(buffer)) > 0) {
							bos.write(buffer, 0, bytesRead);
						}

						in.close();
						bos.close();

						FileInputStream streamIn = new FileInputStream(outputFile);
						parseData(streamIn);

						// cache this file's last modified
						Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
						// The Last-Modified date is stored only after the file has been written,
						// which keeps stored dates paired with existing cache files.
						if (modifiedDates != null && lastModifiedHeader != null && lastModifiedHeader.getValue() != null) {
							modifiedDates.set(url, lastModifiedHeader.getValue());
							modifiedDates.save();
						}

					} catch (IOException e) {

						parseData(inputStream);
					}

				} else {

					parseData(inputStream);
				}

				// The entity is released only after parsing, because parseData reads from its
				// stream.
				responseEntity.consumeContent();

				return true;

			} else {

				Log.e("Status: " + response.getStatusLine());
				Log.e("URL: " + url);

				if (hostType != null && responseCode != HttpStatus.SC_NOT_MODIFIED) {

					DynamicHostManager.getInstance().setError(hostType, url);
				}

				// Any non-200 status, including 304 Not Modified, is served from the cache when
				// possible. Otherwise it is reported as SC_NOT_FOUND.
				return loadFromCache(cacheKey, HttpStatus.SC_NOT_FOUND);
			}
		} catch (Exception e) {
			Log.e("Exception: " + e.getMessage());
			Log.e("Class: " + getClass().getSimpleName());
			Log.e("URL: " + url);
			e.printStackTrace();

			if (hostType != null) {

				DynamicHostManager.getInstance().setError(hostType, url);
			}

			return loadFromCache(cacheKey, HttpStatus.SC_NOT_FOUND);
		}
	}

	/**
	 * Load the data from the cache - should be used when the network connection goes offline or when data has not been modified.
	 * 
	 * @param cacheKey
	 * @param errorCode
	 * 
	 * @return Whether loading from the cache was successful
	 */
	private boolean loadFromCache(String cacheKey, int errorCode) {

		Log.d("loadFromCache(" + cacheKey + ", " + errorCode + ")");

		if (cache && context != null) {

			File targetDirectory = context.getCacheDir();
			File inputFile = new File(targetDirectory, cacheKey);

			try {
				FileInputStream streamIn = new FileInputStream(inputFile);
				parseData(streamIn);
				return true;
			} catch (Exception e2) {
				Log.e("Class: " + getClass().getSimpleName());
				Log.e("URL: " + url);

				// Dropping the stored date for a missing cache file makes the next request
				// unconditional, so the server sends a full 200 body instead of another 304.
				if (modifiedDates != null) {
					Log.e("Delete modified date for " + url + " (cache file missing)");
					modifiedDates.delete(url);
					modifiedDates.save();
				}
			}
		}

		// The error is reported only when the cache could not supply data.
		handleError(errorCode);
		return false;
	}

	/**
	 * Attempts to load the data from the cache (cache needs to be enabled)
	 * 
	 * @return Whether the cache was successful and no errors occurred
	 */
	public boolean loadFromCache() {

		if (cache && context != null) {

			URI uri = null;

			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				handleError(HttpStatus.SC_NOT_FOUND);
				return false;
			}

			// This must derive the same key as loadFeed(), or cached files will not be found.
			String cacheKey = uri.getPath().replace("/", "_");

			File targetDirectory = context.getCacheDir();
			File inputFile = new File(targetDirectory, cacheKey);

			try {
				FileInputStream streamIn = new FileInputStream(inputFile);
				parseData(streamIn);
				return true;
			} catch (Exception e2) {
				handleError(HttpStatus.SC_NOT_FOUND);
				return false;
			}
		}

		handleError(HttpStatus.SC_NOT_FOUND);
		return false;
	}

	/**
	 * Get the url to the cached file (if the cache file has been stored) (cache needs to be enabled)
	 * 
	 * @return The url to the cache file (cached path of the download file)
	 */
	public String getUriFromCache() {

		if (cache && context != null) {

			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}

			String cacheKey = uri.getPath().replace("/", "_");

			File inputFile = new File(context.getCacheDir(), cacheKey);

			if (inputFile.exists()) {

				Uri cacheUri = Uri.fromFile(inputFile);
				return cacheUri.toString();
			}
		}

		return null;
	}

	/**
	 * Get the path to the cached file (if the cache file has been stored) (cache needs to be enabled)
	 * 
	 * @return The absolute path of the cache file
	 */
	public String getPathFromCache() {

		if (cache && context != null) {

			URI uri;
			try {
				uri = new URI(url);
			} catch (URISyntaxException e) {
				return null;
			}

			String cacheKey = uri.getPath().replace("/", "_");

			File inputFile = new File(context.getCacheDir(), cacheKey);

			if (inputFile.exists()) {

				return inputFile.getAbsolutePath();
			}
		}

		return null;
	}

	/**
	 * Load from a resource in Android
	 * 
	 * @param context
	 *            - the context to access the resources
	 * @param resourceId
	 *            - the resource id to load the data from
	 */
	public void loadFromResource(final Context context, final int resourceId) {

		Thread thread = new Thread(new Runnable() {
			public void run() {

				// Marked loaded before parsing, on a new non-daemon thread. The caller is not told
				// when parsing finishes.
				dataLoaded = true;

				parseData(context.getResources().openRawResource(resourceId));
			}
		});
		thread.start();
	}

	/**
	 * Load from a resource in Android on single thread
	 * 
	 * @param context
	 *            - the context to access the resources
	 * @param resourceId
	 *            - the resource id to load the data from
	 */
	public void loadFromResourceSingleThread(final Context context, final int resourceId) {

		dataLoaded = true;

		parseData(context.getResources().openRawResource(resourceId));
	}

	/**
	 * Convert inputstream to a string
	 * @param inputStream
	 *            InputStream containing text
	 * @return Text loaded from input stream
	 */
	protected String getTextFromStream(final InputStream inputStream) {

		// "\\A" matches only at the start of input, so the whole stream is returned as one token.
		// An empty stream gives "".
		java.util.Scanner s = new java.util.Scanner(inputStream, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	/** @return The url of the xml */
	public String getUrl() {
		return url;
	}

	/** @param url
	 *            - Set the url of the xml */
	public void setUrl(String url) {

		// With a host type, only the host is replaced; protocol, port, path and query are kept.
		// The host's timeout is in seconds and is applied to both timeouts.
		if (hostType != null) {
			try {
				URL urlObj = new URL(url);

				DynamicHost dh = DynamicHostManager.getInstance().getHost(hostType);

				if (dh != null) {
					urlObj = new URL(urlObj.getProtocol(), dh.hostName, urlObj.getPort(), urlObj.getFile());
					
					setReadTimeout(dh.timeout * 1000);
					setConnectTimeout(dh.timeout * 1000);

					url = urlObj.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// When no host type is set, or the URL is malformed, the url is stored as given.
		this.url = url;

		// Changing the url stops any running update thread. startFeed() must be called again to
		// resume.
		FeedThread thread = updateThread;
		if (thread != null) {
			feedRunning = false;
			thread.stopped = true;
			updateThread = null;
			thread.interrupt();
		}
	}

	/**
	 * Set the type of host (from dynamic host manager) to use for the url
	 * 
	 * @param hostType
	 *            - the host type, or null to not use the dynamic host manager
	 */
	public void setHostType(String hostType) {
		this.hostType = hostType;
	}

	/**
	 * Set the HTTP Entity data that will be sent as a post request
	 * 
	 * @param postData
	 *            - The post data to be sent to the feed
	 */
	public void setPostData(final String postData) {

		try {

			this.postData = new StringEntity(postData, "utf-8");

			// New post data likewise stops the update thread, and startFeed() must be called
			// again.
			FeedThread thread = updateThread;
			if (thread != null) {
				feedRunning = false;
				thread.stopped = true;
				updateThread = null;
				thread.interrupt();
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Set the HTTP Entity data that will be sent as a post request
	 * 
	 * @param keyValues
	 *            - The post data to be sent to the feed
	 */
	public void setPostData(List<NameValuePair> keyValues) {

		try {

			this.postData = new UrlEncodedFormEntity(keyValues);

			FeedThread thread = updateThread;
			if (thread != null) {
				feedRunning = false;
				thread.stopped = true;
				updateThread = null;
				thread.interrupt();
			}
		} catch (UnsupportedEncodingException e) {
			Log.e("UnsupportedEncodingException: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Clear the HTTP entity data that would be sent as a post request
	 */
	public void clearPostData() {
		postData = null;
	}

	/**
	 * Set if the feed allows invalid SSL certificates (e.g. certificates not signed by a valid certificate authority)
	 * 
	 * @param ignore
	 *            - ignore invalid SSL certificates when this is true
	 */
	public void setIgnoreSSLCertificate(boolean ignore) {
		ignoreSSLCertificate = ignore;
	}

	/** @return Has the data loaded at least once */
	public boolean hasDataLoaded() {
		return dataLoaded;
	}

	/**
	 * Set the HTTP Authorization username and password if the feed requires Authorization
	 * 
	 * @param username
	 *            Username to authorize
	 * @param password
	 *            Password to authorize
	 */
	public void setHTTPAuthorization(final String username, final String password) {

		this.username = username;
		this.password = password;
	}

	/** @param ignoreUnmodified - Ignore unmodified flag - for use when loading with a polling interval */
	public void setIgnoreUnmodified(boolean ignoreUnmodified) {
		this.ignoreUnmodified = ignoreUnmodified;
	}

	/**
	 * Set if this object should cache its data
	 * 
	 * @param context
	 *            - The context for saving to the cache
	 * @param cache
	 *            - cache the data if this is true
	 */
	public void setCache(Context context, boolean cache) {
		this.context = context;
		this.cache = cache;

		// modifiedDates is static and is loaded once, using the first context passed in. It is
		// shared by all feeds and keyed by url.
		if (modifiedDates == null) {
			modifiedDates = new Settings();
			modifiedDates.load(context, "ModifiedDates");
		}
	}

	/**
	 * Create a new http client
	 * 
	 * @return The http client to use
	 */
	protected HttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}

	protected void setContentType(final HttpRequest aRequest) {
	}

	/**
	 * Defines how a Feed should handle a dynamic host error
	 * @param errCode
	 *            - code of the error to handle
	 */
	public void handleError(final int errCode) {
	}

	/**
	 * Set whether feed should run in background
	 * @param backgroundUpdate - pass true to set feed running in background
	 */
	public void setBackgroundUpdate(final boolean backgroundUpdate) {
		this.backgroundUpdate = backgroundUpdate;
	}

	@Deprecated
	public static void setHTTPServerOffset(final String url) {
		try {
			GregorianCalendar gc = new GregorianCalendar();

			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("HEAD");
			con.connect();

			String dateStr = con.getHeaderField("Date");

			long localTime = new Date().getTime();

			if (dateStr != null) {
				try {
					gc.setTime(DateUtils.parseDate(dateStr));

					long serverTime = gc.getTimeInMillis();

					// This is local time minus server time, the same sign as feedHttpServerOffset,
					// but stored in the shared static field.
					Feed.httpServerOffset = (int) (localTime - serverTime);
				} catch (DateParseException e1) {
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Set the paused state of the feed
	 * @param pause
	 */
	public void setPaused(boolean pause) {
		paused = pause;
	}

	/**
	 * Set whether to use the if-modified-since header
	 * @param use
	 */
	public void setUseIfModifiedSinceHeader(boolean use) {
		this.useIfModifiedSinceHeader = use;
	}

	/**
	 * Get the responseDate - The last time the http server responded with (the 'Date' response field)
	 * @return the responseDate
	 */
	public String getResponseDate() {
		return responseDate;
	}

	private class FeedThread extends Thread {

		/**
		 * Read by run() as an exit condition that survives the interrupt being cleared.
		 */
		boolean stopped = false;

		public FeedThread(Runnable target) {

			super(target);
		}
	}

}
