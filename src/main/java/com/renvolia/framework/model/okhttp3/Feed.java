package com.renvolia.framework.model.okhttp3;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.renvolia.framework.controller.MainApplication;
import com.renvolia.framework.model.DynamicHost;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.nustaq.serialization.FSTConfiguration;
import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.xml.sax.InputSource;

/**
 * Loads datafeed from URL and passes the retrieved data on for parsing.
 */
public class Feed<CacheResult> extends Observable implements Runnable {

	// -----------------------------------------------------------------------
	// 
	// Tag
	//
	// -----------------------------------------------------------------------
	private static final String TAG = "Feed";

	// -----------------------------------------------------------------------
	// 
	// Constants
	//
	// -----------------------------------------------------------------------
	// feed update interval flags
	public static final int FEED_NO_UPDATE					= -1;
	
	// default load timeouts
	private static final int DEFAULT_LOAD_TIMEOUT_SECS 			= 10;
	private static final int DEFAULT_CONNECT_TIMEOUT_SECS 		= 10;
	private static final int DEFAULT_WRITE_TIMEOUT_SECS 		= 10;
	private static final int DEFAULT_READ_TIMEOUT_SECS 			= 10;
	// default cache size in bytes
	private static final int DEFAULT_CACHE_SIZE 				= (10*1024*1024);
	// max load errors
	private static final int MAX_LOAD_ERRORS 					= 2;
	
	// -----------------------------------------------------------------------
	// 
	// Static members
	//
	// -----------------------------------------------------------------------
	// serialization
	static FSTConfiguration conf = FSTConfiguration.createAndroidDefaultConfiguration();
	// modifiedDates shared settings
	protected static Settings modifiedDates;
	// static http client
	private static final OkHttpClient staticClient = new OkHttpClient();
	// default http user agent
	private static String defaultUserAgent = null;
	// flag set if application is in background
	public static boolean background = false;
	// shared settings
	public static SharedSettingsManager sharedSettingsManager = SharedSettingsManager.getInstance();
	// debug logging
	private static boolean debugLogging = true;
	// debug logging setter
	public static void setDebugLogging(boolean d) { debugLogging = d; }
	
	// -----------------------------------------------------------------------
	//
	// Retrieval
	//
	// -----------------------------------------------------------------------
	//interceptors
	private ArrayList<Interceptor> interceptors = new ArrayList<Interceptor>();
	//add interceptor
	public void addInterceptor(Interceptor interceptor){
		if (interceptor == null) return;
		
		interceptors.add(interceptor);
	}
	
	// configuration parameters
	protected String url = null;
	// basic authorization 
	private String basicAuthUsername = null;
	private String basicAuthPassword = null;
	private Headers.Builder headersBuilder = new Headers.Builder();
	// client
	private OkHttpClient client;
	// post data
	private RequestBody postData = null;
	// timeout settings
	private int timeoutConnect = DEFAULT_CONNECT_TIMEOUT_SECS * 1000;
	private int timeoutWrite = DEFAULT_WRITE_TIMEOUT_SECS * 1000;
	private int timeoutRead = DEFAULT_READ_TIMEOUT_SECS * 1000;
	private int timeoutLoad = DEFAULT_LOAD_TIMEOUT_SECS * 1000;
	// running
	public boolean feedRunning = false;
	// background update
	private boolean backgroundUpdate = false;
	// paused
	private boolean paused = false;
	//update interval; default: no update
	private int updateInterval = FEED_NO_UPDATE;
	// get DynamicHost if possible
	private String hostType = null;
	// maximum number of load errors
	private int maxLoadErrors = MAX_LOAD_ERRORS;
	// error count for current load attempt
	private int errorCount = 0;
	// http server offset value
	private int httpServerOffset = 0;
	// boolean flags
	private boolean loaded = false;
	private boolean cache = false;
	private boolean cacheResult = false;
	private int cacheSize = DEFAULT_CACHE_SIZE;
	// mode flags
	private boolean useIfModifiedSinceHeader = true;
	// date
	private SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.UK);
	private String httpResponseDate; // is set when loaded successfully from the server using getResponseDate()
	//data version (used in unique cache identifier)
	private int version;

	// inner thread class to enable the passing of the stopped flag
	private class FeedThread extends Thread {
		boolean stopped = false;
		public FeedThread(Runnable runnable) {
			super(runnable);
		}
	};
	// update thread
	private FeedThread updateThread;
	// background executor
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
	// context for cache
	protected Context context = null;

	// parsing
	protected DocumentBuilder builder = null;
	
	// -----------------------------------------------------------------------
	//
	// Constructor
	//
	// -----------------------------------------------------------------------
	public Feed() {
		// by default, use DOM document builder
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {}
		setContentType();
	}
	//return statically available http client
	public static OkHttpClient getOkHttpClient() {
		return staticClient;
	}
	
	// set default user agent for static http client
	public static void setDefaultUserAgent(String userAgent) {
		defaultUserAgent = userAgent;
	}
	
	// -----------------------------------------------------------------------
	//
	// Cache
	//
	// -----------------------------------------------------------------------
	// saves the data feed in cache
	public void setCache(Context context, boolean cache) {
		this.context = context;
		this.cache = cache;
		if (modifiedDates == null) {
			modifiedDates = new Settings();
			modifiedDates.load(context, "ModifiedDates");
		}
	}
	// saves the parsed result in cache
	public void setCacheResult(Context context, boolean cache) {
		this.context = context;
		this.cacheResult = this.cache = cache;
		if (modifiedDates == null) {
			modifiedDates = new Settings();
			modifiedDates.load(context, "ModifiedDates");
		}
	}
	// get cache size in bytes
	public int getCacheSize() {
		return cacheSize;
	}
	// set cache size in bytes
	public void setCacheSize(int bytes) {
		this.cacheSize = bytes;
	}

	// -----------------------------------------------------------------------
	//
	// Useful Get/Set methods
	//
	// -----------------------------------------------------------------------
	public void setUrl(String url) {
		// With a host type, only the host name is swapped for the DynamicHostManager host;
		// protocol, port and path are kept. The host timeout is in seconds, so 5 becomes 5000 ms
		// for read and connect.
		if (hostType != null) {
			try {
				URL u = new URL(url);
				DynamicHost host = DynamicHostManager.getInstance().getHost(hostType);
				if (host != null) {
					u = new URL(u.getProtocol(), host.hostName, u.getPort(), u.getFile());
					setReadTimeout(host.timeout * 1000);
					setConnectTimeout(host.timeout * 1000);
					url = u.toString();
				}
			}
			catch(Exception e) {
				logException(e);
			}
		}
		this.url = url;
		// Changing the URL stops any running update thread the same way stopFeed() does;
		// startFeed() has to be called again. Unlike stopFeed(), this method is not synchronized.
		FeedThread thread = updateThread;
		if (thread != null) {
			feedRunning = false;
			thread.stopped = true;
			updateThread = null;
			thread.interrupt();
		}
	}
	public String getUrl() {
		return url;
	}
	public int getConnectTimeout() {
		return timeoutConnect;
	}
	public void setConnectTimeout(int timeout) {
		timeoutConnect = timeout;
	}
	public int getWriteTimeout() {
		return timeoutWrite;
	}
	public void setWriteTimeout(int timeout) {
		timeoutWrite = timeout;
	}
	public int getReadTimeout() {
		return timeoutRead;
	}
	public void setReadTimeout(int timeout) {
		timeoutRead = timeout;
	}
	public int getLoadTimeout() {
		return timeoutLoad;
	}
	public void setLoadTimeout(int timeout) {
		timeoutLoad = timeout;
	}
	public String getPostData() {
		if (postData != null) {
			return postData.toString();
		} else {
			return null;
		}
	}
	public void setPostData(String data) {
		String type = headersBuilder.get("Content-Type");
		if (type != null) {
			postData = RequestBody.create(MediaType.parse(type), data);
		} else {
			postData = RequestBody.create(MediaType.parse("text/plain"), data);
		}
	}
	public void setPostData(RequestBody postObject) {
		postData = postObject;
	}
	public void clearPostData() {
		postData = null;
	}
	
	// http basic authorization
	public void setHTTPAuthorization(String username, String password) {
		this.basicAuthUsername = username;
		this.basicAuthPassword = password;
	}
	
	// server offset
	public int getHttpServerOffset() {
		return httpServerOffset;
	}
	// if modified since header
	public boolean isUseIfModifiedSinceHeader() {
		return useIfModifiedSinceHeader;
	}
	public void setUseIfModifiedSinceHeader(boolean use) {
		useIfModifiedSinceHeader = use;
	}
	// controlled host
	public void setHostType(String hostType) {
		this.hostType = hostType;
	}
	// headers
	protected void addHeader(String key, String value) {

		headersBuilder.set(key, value);
	}
	protected void replaceHeader(String key, String value) {
		this.headersBuilder.removeAll(key);
		if (value != null) {
			addHeader(key, value);
		}
	}
	protected void removeHeader(String key) {
		headersBuilder.removeAll(key);
	}
	protected void setHeader(String key, String value) { headersBuilder.set(key, value); }
	/**
	 * Headers are set in the constructor, so subclasses overriding this must not depend on their
	 * own fields being initialized.
	 */
	protected void setContentType() { addHeader("Accept", "*/*"); addHeader("Content-type", "*/*"); }
	// update interval
	public int getUpdateInterval() {
		// The update interval is set and read in seconds but stored in milliseconds, so values
		// below one second do not survive the round trip.
		return (updateInterval / 1000);
	}
	public void setUpdateInterval(int updateInterval) {
		this.updateInterval = updateInterval * 1000;
	}
	// max load errors
	public void setMaxLoadErrors(int maxLoadErrors) {
		this.maxLoadErrors = maxLoadErrors;
	}
	// background update
	public void setBackgroundUpdate(boolean update) {
		backgroundUpdate = update;
	}
	// paused
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	// loaded
	public boolean hasDataLoaded() {
		return loaded;
	}

	// get last known HTTP date
	public String getResponseDate() {
		return httpResponseDate;
	}

	// -----------------------------------------------------------------------
	//
	// Load Data Methods
	//
	// -----------------------------------------------------------------------

	private OkHttpClient buildClient(){

		// newBuilder() shares the static client's connection pool and dispatcher, while each feed
		// keeps its own timeouts and interceptors.
		OkHttpClient.Builder builder = staticClient.newBuilder();
		builder.readTimeout(timeoutRead, TimeUnit.MILLISECONDS);
		builder.writeTimeout(timeoutWrite, TimeUnit.MILLISECONDS);
		builder.connectTimeout(timeoutConnect, TimeUnit.MILLISECONDS);
		
		// add interceptors
		for(Interceptor interceptor : interceptors) {
			builder.addNetworkInterceptor(interceptor);
		}

		OkHttpClient c = builder.build();
		return c;
	}
	// load from the set url
	public boolean load() {
		if (debugLogging) { Log.d(TAG, "load(" + url + ")"); }

		
		try {
			loadFeed();
		}
		catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
		
		return loaded;
	}
	
	public void setVersion(int version){
		this.version = version;
	}
	public int getVersion(){
		return this.version;
	}

	public String getVersionedUrl(){
		// The version is appended straight to the URL before hashing, so changing it points the
		// feed at different cache files and Last-Modified entries.
		return url + getVersion();
	}

	// actual feed loading; can and should throw an exception if the feed cannot be loaded if loading locally (e.g. cache/resource)
	protected void loadFeed() throws Exception {
		// create client (in case any changes were made
		client = buildClient();
		
		String md5Url = Utils.Md5(getVersionedUrl());
		
		// check modified dates
		if (useIfModifiedSinceHeader && modifiedDates != null && cache && modifiedDates.contains(md5Url)) {
			// get Last-Modified value
			String cacheFilename = getFilenameFromUrl(md5Url);
			File cacheFile = new File(context.getFilesDir(), cacheFilename);
			File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url) + "result");
			// If-Modified-Since is sent only when there is something to fall back on after a 304:
			// the raw cache file, the FST result file, or a bundled resource. Without that, a 304
			// would leave the feed with no data.
			if ((cache && cacheFile.exists()) || (cacheResult && cacheResultFile.exists()) || bundledFileExists(modifiedDates.getString(md5Url))){
				// replaceHeader removes any earlier value first. The header stays in
				// headersBuilder after this load, so later loads keep sending it until it is
				// replaced.
				replaceHeader("If-Modified-Since", modifiedDates.getString(md5Url));
			}
		}
		if (defaultUserAgent != null && headersBuilder.get("User-Agent") == null) {
			headersBuilder.set("User-Agent", defaultUserAgent);
		}
		if (this.basicAuthUsername != null && this.basicAuthPassword!= null) {
			String credential = Credentials.basic(this.basicAuthUsername, this.basicAuthPassword);
			headersBuilder.set("Authorization", credential);
		}
		// build request
		Response response = null;
		Request.Builder request = new Request.Builder();
		request.url(url);

		Headers headers = headersBuilder.build();
		request.headers(headers);

		if (postData != null) {
            if(isPatchRequest()){
                request.patch(postData);
            }
            else {
                request.post(postData);
            }
        }

		Request realRequest = request.build();

		final Call call;
		Object temp = null;
		ResponseBody body = null;
		// Establish connection
		long dt =  new Date().getTime();		

		try {
			call = client.newCall(realRequest);
			// The load timeout caps the whole call, independent of the connect, read and write
			// timeouts. The scheduled task still runs cancel() after a call that already finished.
			executor.schedule(new Runnable() {
				public void run() {
					// cancels request once the load timeout has elapsed
					call.cancel();
				}
			}, timeoutLoad, TimeUnit.MILLISECONDS);
			response = call.execute();
			// temp is non-null only when execute() returned. A thrown exception leaves it null,
			// and the code below then falls back to the cache.
			temp = response;
			if (debugLogging) { Log.d(TAG, "Loaded: " + url); }
			dt = new Date().getTime() - dt;

			body = response.body();
			// only modify stats if loading host
			if (hostType != null) {
				if (response.isSuccessful()) {
					DynamicHostManager.getInstance().setResponseTime(hostType, url, dt);
				}
				else if (response.code() != 304) {
					DynamicHostManager.getInstance().setError(hostType, url);
				}
			}
		}
		catch(VerifyError e) {
			// A VerifyError returns at once with loaded = false. Unlike the other failures, it
			// skips the cache fallback and onResponseCode().
			logException(e);
			loaded = false;
			return;
		}
		catch(Exception e) {
			Log.e(TAG, "Failed to load: " + url);
			Log.e(TAG, "Exception: " + e.getMessage());
			logException(e);
		}

		// handle response code of http response
		if(temp!=null)
			onResponseCode(((Response)temp).code());
		
		// handle response
		if (temp != null && body!=null) {
			// 304 means the server copy is unchanged since the stored Last-Modified date, so the
			// cached data is loaded instead of the empty body.
			if (((Response)temp).code() == 304) {
				handleHeaders(((Response)temp).headers());
				body.close();
				// load cached data, as we do not have a newer version
				loaded = loadFromCache();
			}
			else if (!((Response)temp).isSuccessful()) {
				Log.e(TAG, "!response.isSuccessful()");
				Log.e(TAG, "url: " + url);
				Log.e(TAG, "response.code() == " + ((Response)temp).code());
				Log.e(TAG, "response.message() == " + ((Response)temp).message());
				handleHeaders(((Response)temp).headers());
				loaded = loadFromCache();
				body.close();
			}
			else {
				handleHeaders(((Response)temp).headers());
				handleResponse((Response)temp);
				body.close();
			}
		}
		else {
			// When there is no response or no body, loaded reflects the cache outcome. If
			// loadFromCache() has nothing, it reports HTTP_NOT_FOUND through handleError().
			loaded = loadFromCache();
		}
	}

	public boolean isPatchRequest() {
		return patchRequest;
	}

	public void setPatchRequest(boolean patchRequest) {
		this.patchRequest = patchRequest;
	}

	// callbacks
	protected void onResponseCode(int responseCode){}
	protected void onCachedResult(CacheResult result){}

	private boolean patchRequest;

	// handle response
	private void handleResponse(Response response) throws Exception{
		// loaded is set before parsing, so a parse failure still counts as loaded. That failure
		// goes to observers through parse().
		loaded = true;

		// check for http response date
		try {
			httpResponseDate = response.header("Date");
			if (httpResponseDate != null) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(sdf.parse(httpResponseDate));
				// Offset in milliseconds of device time minus server Date. Positive means the
				// device clock is ahead; a device 2000 ms ahead gives 2000. Parsing uses sdf with
				// Locale.UK, so English day and month names are expected.
				httpServerOffset = (int) (new Date().getTime() - cal.getTimeInMillis());
			}
		}
		catch(Exception e) {
			// no valid Date header returned
			Log.e(TAG, "httpServerOffset: 0 (Unknown)");
			httpServerOffset = 0;
		}

		// cache

		String md5Url = Utils.Md5(getVersionedUrl());

		if (cache && context != null) {
			// cacheResult stores the parsed object from getResultForCache(), not the raw bytes. It
			// only applies when cache is also on, which setCacheResult() guarantees.
			if (cacheResult) { // use FST to cache result
				String resultCacheFilename = getFilenameFromUrl(md5Url) + "result";
				File resultCacheFile = new File(context.getFilesDir(), resultCacheFilename);
				InputStream in = response.body().byteStream();
				parse(in); // Parse document
				in.close();

				CacheResult result = getResultForCache(); // Get parsed result
				// cache result using FST
				if (result != null) {
					try {
						FileOutputStream fos = new FileOutputStream(resultCacheFile);
						BufferedOutputStream bos = new BufferedOutputStream(fos);
						FSTObjectOutput out = new FSTObjectOutput(bos);
						out.writeObject(result);
						out.close();
						// save Last-Modified header if saving was okay
						String lastModified = response.header("Last-Modified");
						if (modifiedDates != null && lastModified != null) {
							modifiedDates.set(md5Url, lastModified);
							modifiedDates.save();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			else { // just cache the file
				String cacheFilename = getFilenameFromUrl(md5Url);
				File cacheFile = new File(context.getFilesDir(), cacheFilename);

				try {
					BufferedSink sink = Okio.buffer(Okio.sink(cacheFile));
					sink.writeAll(response.body().source());
					sink.close();
					if (debugLogging) { Log.d(TAG, "URL: " + url); }
					if (debugLogging) { Log.d(TAG, "cacheFilename: " + getFilenameFromUrl(md5Url)); }
					// The body was fully used by writeAll, so parsing reads the cache file back
					// instead.
					parse(new FileInputStream(cacheFile));
					// save Last-Modified header if saving was okay
					String lastModified = response.header("Last-Modified");
					if (modifiedDates != null && lastModified != null) {
						modifiedDates.set(md5Url, lastModified);
						modifiedDates.save();
					}
					if (debugLogging) { Log.d(TAG, "Written to cache"); }
				}
				catch(IOException e) {
					Log.e(TAG, "IOException: " + e.getMessage());
					e.printStackTrace();
					// error writing to cache; just parse
					InputStream in = response.body().byteStream();
					parse(in); // Parse document
					in.close();
				}
			}
		}
		else {
			InputStream in = response.body().byteStream();
			parse(in); // Parse document
			in.close();
		}
	}

	// getting/setting lastModified date externally
	public String getLastModified() {
		if (modifiedDates == null) return null;
		String md5Url = Utils.Md5(getVersionedUrl());
		String lastModified = modifiedDates.getString(md5Url);
		return lastModified;
	}
	public void setLastModified(String lastModified) {
		if (modifiedDates == null) return;
		String md5Url = Utils.Md5(getVersionedUrl());
		modifiedDates.set(md5Url, lastModified);
		modifiedDates.save();
	}
	
	// can be called to load from resource
	protected void loadFromResource() throws Exception {
		// can be implemented in subclass if loading from resource is necessary
		throw new Exception("No implementation for loading from resource");
	}
	
	// for loading from resource
	public void loadFromResource(final Context context, final int configCacheResourceId) {
		// The raw resource is parsed on a new thread; loadFromResource() reports no result to the
		// caller.
		if (context == null) return;

		Thread resourceLoadThread = new Thread(new Runnable() {
			public void run() {
				InputStream in = context.getResources().openRawResource(configCacheResourceId);
				parse(in);
			}
		});
		resourceLoadThread.start();
	}

	public void loadFromResourceSingleThread(Context context, int resourceId) {
		if (context == null) return;
		InputStream in = context.getResources().openRawResource(resourceId);
		if (in != null) {
			parse(in);
		}
		else {
			handleError(HttpURLConnection.HTTP_NOT_FOUND);
		}
	}

	// try to load from cache (if enabled); uses cache, cacheResult and loadFromResource if nothing available
	public boolean loadFromCache() {
		return loadFromCache(this.cache, this.cacheResult);
	}

	// for finer control, cache enable/disable can be passed for overriding internal mechanisms
	public boolean loadFromCache(boolean cache, boolean cacheResult) {
		boolean success = false; 
		if (cache && context != null) {
			String md5Url = Utils.Md5(getVersionedUrl());
			File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url) + "result");
			// The FST result file takes priority over the raw cache file; the raw file is only
			// tried when there is no result file.
			if (cacheResult && cacheResultFile.exists()) {
				// use FST to read
				try {
					FileInputStream fis = new FileInputStream(cacheResultFile);
					BufferedInputStream bis = new BufferedInputStream(fis);
					FSTObjectInput in = new FSTObjectInput(bis);
			        // If the stored object does not match CacheResult, or the format cannot be
			        // read, the result is treated as a cache miss with HTTP_NOT_FOUND.
			        CacheResult result = (CacheResult) in.readObject();
			        in.close();
			        onCachedResult(result);
			        success = true;
				}
				catch(IOException|ClassNotFoundException|ClassCastException e) {
					Log.e(TAG, "Exception: " + e.getMessage());
					logException(e);
					success = false;
					handleError(HttpURLConnection.HTTP_NOT_FOUND);
				}
			}
			else {
				File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url));
				if (cacheFile.exists()) {
					// success is set before parsing. Parse errors are caught inside parse() and
					// sent to observers, so this catch only sees errors such as opening the file.
					success = true;
					try {
						parse(new FileInputStream(cacheFile));
					}
					catch(Exception e) {
						Log.e(TAG, "Exception: " + e.getMessage());
						success = false;
						handleError(HttpURLConnection.HTTP_NOT_FOUND);
					}
				}
				else {
					// if possible, load from resource; getLastModified() is for externally saved dates (into file)
					if (bundledFileExists(getLastModified())) {
						// load from resource
						if (debugLogging) { Log.d(TAG, "Attempting to load from resource"); }
						try {
							loadFromResource();
							success = true;
						}
						catch(Exception e) {
							e.printStackTrace();
							Log.e(TAG, "Could not load from resource");
							handleError(HttpURLConnection.HTTP_NOT_FOUND);
						}
					}
					else {
						Log.e(TAG, "File not found in cache");
						handleError(HttpURLConnection.HTTP_NOT_FOUND);
					}
				}
			}
		}
		else {
			handleError(HttpURLConnection.HTTP_NOT_FOUND);
		}
		return success;
	}

	public void clearCache(){
		String md5Url = Utils.Md5(getVersionedUrl());
		// context must be set by setCache() or setCacheResult() before this call.
		File cacheResultFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url) + "result");
		if(cacheResultFile.exists())
			cacheResultFile.delete();

		File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url));
		if(cacheFile.exists())
			cacheFile.delete();
	}


	// can be used to get a filepath (suitable for Uri) from cached location
	public String getUriFromCache() {
		if (debugLogging) { Log.d(TAG, "getUriFromCache()"); }
		String md5Url = Utils.Md5(getVersionedUrl());

		if (debugLogging) { Log.d(TAG, "getUrl(): " + getUrl()); }
		if (debugLogging) { Log.d(TAG, "getVersionedUrl(): " + getVersionedUrl()); }
		if (debugLogging) { Log.d(TAG, "md5Url: " + md5Url); }
		if (cache && context != null) {
			File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url));
			if (cacheFile.exists()) {
				return Uri.fromFile(cacheFile).toString();
			}
		}
		return null;
	}
	// get abs. filepath for cached file
	public String getPathFromCache() {
		String md5Url = Utils.Md5(getVersionedUrl());

		if (cache && context != null) {
			File cacheFile = new File(context.getFilesDir(), getFilenameFromUrl(md5Url));
			if (cacheFile.exists()) {
				return cacheFile.getAbsolutePath();
			}
		}
		return null;
	}
	
	private void parse(InputStream in) {
		// The parsing flag turns away re-entrant or overlapping parses of the same feed instance
		// without queuing them. It is not synchronized, so two threads can both pass this check.
		if (!parsing) {
			try {
				parsing = true;
				parseData(in);
				parsing = false;
			}
			catch(Exception e) {
				parsing = false;
				setChanged();
				// Parse failures reach observers as the exception argument, the same way load
				// failures do.
				notifyObservers(e);
			}
		}
		else {
			Log.e(TAG, "Error: Can't parse same feed concurrently");
		}
	}
	// parsing
	boolean parsing = false;
	// parse data in subclass
	public void parseData(InputSource in) {}
	public void parseData(InputStream in) {
		parseData(new InputSource(in));
	}
	// get text from input stream
	protected String getTextFromStream(InputStream in) {
		String text = new String("");
		try {
		    // The \A delimiter matches only at the input start, so next() returns the whole stream
		    // as a single token. Empty input gives "".
		    java.util.Scanner s = new java.util.Scanner(in, "UTF-8").useDelimiter("\\A");
		    text = s.hasNext() ? s.next() : "";
		}
		catch(OutOfMemoryError e) {
			logException(e);
		}
		catch(Exception e) {
			logException(e);
		}
		return text;
	}

	// error handler; scalable for different HttpURLConnection error codes
	public void handleError(int errorCode) {
		// HTTP_FORBIDDEN, HTTP_NOT_FOUND, HTTP_BAD_REQUEST, HTTP_BAD_GATEWAY, HTTP_BAD_METHOD
		
		// by default, do nothing
	}

	// use headers
	public void handleHeaders(Headers headers) {
		// by default, do nothing
	}
	
	// get the result for caching (set by subclass)
	protected CacheResult getResultForCache() {
		return null;
	}

	// update loop
	@Override
	public void run() {
		feedRunning = true;
		
		// ensure we don't do ANYTHING if thread has been interrupted
		while(feedRunning && !Thread.interrupted() && !((FeedThread)Thread.currentThread()).stopped) {
			// Loading is skipped while paused, while the app is in the background, or while
			// nothing observes the feed, unless backgroundUpdate is set. In that state the thread
			// polls every 2.5 seconds without loading.
			if(!backgroundUpdate && (paused || background || countObservers() == 0)) {
				// don't load if paused/nothing observing/in background
				try {
					Thread.sleep(2500);
				} catch (InterruptedException e) {
					// exit thread if not running anymore; this is most likely to
					// occur if we need to restart the feed
					if (!feedRunning) { return; }
					// An interrupt while feedRunning is still true wakes the thread early. The
					// interrupt flag is cleared so the loop does not exit and the feed keeps
					// going.
					Thread.interrupted();
				}
				continue;
			}
			else {
				// running
				if (url != null) {
					boolean loaded = false;
					try {
						loaded = load();
					}
					catch(Exception e) {
						Log.e(TAG, "Exception [" + e.getMessage() + "]");
						Log.e(TAG, "Class: " + this.getClass().getSimpleName());
						loaded = false;
					}
					if (!loaded) {
						Log.e(TAG, "URL: " + url);
						Log.e(TAG, "maxLoadErrors: " + maxLoadErrors);
						// errorCount++ returns the value from before the increment. With
						// maxLoadErrors = 2, the retries run at counts 0 and 1, so there are three
						// attempts before observers get "Failed to open feed". A value of 0 or
						// less gives no retries.
						if (incrementErrorCount() < maxLoadErrors) {
							Log.e(TAG, "Trying again...");
							try {
								Thread.sleep(1000); // sleep for 1sec before attempting re-connection
							} catch (InterruptedException e) {
								if (!feedRunning) { return; }
								Thread.interrupted();
							}
							// Continue skips the update-interval sleep and clearErrorCount(), so
							// the count builds up across retries of the same load.
							continue; // try again; error count incremented
						}
						else {
							// failed to open feed
							Log.e(TAG, "Failed to open feed...");
							setChanged();
							Exception e = new Exception("Failed to open feed");
							logException(e);
							notifyObservers(e);
						}
					}
				}
				else {
					Log.e(this.getClass().getSimpleName(), "URL == null");
					// tell observers we have not updated
					setChanged();
					Exception e = new Exception("Failed to open feed");
					logException(e);
					notifyObservers(e);
				}
			}
			// The interval is stored in milliseconds. With FEED_NO_UPDATE (-1 * 1000) or 0, the
			// loop runs a single time and then ends.
			if(updateInterval > 0) {
				// sleep if thread has not been interrupted
				try {
					Thread.sleep(updateInterval); // regular update
				} catch (InterruptedException e) {
					// exit thread if not running anymore; this is most likely to
					// occur if we need to restart the feed
					if (!feedRunning) { return; }
					Thread.interrupted();
				}
			}
			else {
				// no update interval; run once
				feedRunning = false;
			}
			// clear error count
			clearErrorCount();
		}
	}
	private synchronized int incrementErrorCount() {
		// Synchronized so the error count cannot be torn while being read or reset.
		return errorCount++;
	}
	private synchronized void clearErrorCount() {
		errorCount = 0;
	}
	// begin fetching feed
	public synchronized void startFeed() {
		if(updateThread == null) {
			updateThread = new FeedThread(this);
			// A daemon thread lets the process exit even while the feed is still running.
			updateThread.setDaemon(true); // daemon - app can exit while feed is running
			updateThread.start();
		}
	}
	// end fetching feed
	public synchronized void stopFeed() {
		FeedThread thread = updateThread;
		if (thread != null) {
			feedRunning = false;
			thread.stopped = true;
			updateThread = null;
			thread.interrupt();
		}
	}
	// get filename from url
	private String getFilenameFromUrl(String md5Url) {
		// "temp.cache" is used only if encoding fails. In that case every feed would share one
		// cache file.
		String cacheFilename = "temp.cache";
		try {
			cacheFilename = URLEncoder.encode(md5Url, "UTF-8"); // filename = encoded md5 of URL
		}
		catch(Exception e) {
			
		}
		return cacheFilename;
	}

	// check if bundled file exists using modified date
	protected boolean bundledFileExists(String modifiedDate) {
		return false; // default implementation: return false
	}

	// logging exceptions
	private void logException(Throwable e) {
		if (e == null) return;
		e.printStackTrace();
		try {
			// The analytics report is optional; its failure is ignored so logging never throws.
			MainApplication.getInstance().analytics.aimAnalytics.dataSourceError(this.url, e.getMessage());
		}
		catch(Exception ex) {

		}
	}
	

}
