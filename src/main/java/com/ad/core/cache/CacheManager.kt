/*
 * Pre-caches remote assets on disk through an ExoPlayer DownloadManager backed by a SimpleCache in
 * the app's files directory. It reports each download's progress to per-asset and global listeners
 * and to the analytics sink. Callers queue work with addAssetToCache, which registers an optional
 * listener under the asset string and submits a request. The shared downloadListener then receives
 * state changes and fans them out. Listeners are held through WeakReference, so one that is not
 * strongly reachable elsewhere stops receiving callbacks. getCacheDataSourceFactory serves the
 * same cache to playback, and after cleanup reinit must run before downloads can be queued again.
 */
package com.ad.core.cache

import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.ad.core.SdkCore
import com.ad.core.analytics.AnalyticsCollector
import com.ad.core.analytics.AnalyticsEvent
import com.ad.core.utils.phone.SDKError
import com.obleno.obfuscated.logging.DebugLogger
import com.google.android.exoplayer2.database.DatabaseProvider
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.ActionFileUpgradeUtil
import com.google.android.exoplayer2.offline.DefaultDownloadIndex
import com.google.android.exoplayer2.offline.DefaultDownloaderFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.Cache
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

object CacheManager {

    /**
     * Keyed by the asset string given to addAssetToCache, while the download callbacks look up the
     * request URI's string form, so a listener is reached only when those two strings match.
     */
    private val listenersByAsset = mutableMapOf<String, CopyOnWriteArrayList<WeakReference<Listener>>>()
    /**
     * Listeners notified for every asset; addGlobalListener filters duplicates, and entries whose
     * referent has been collected are pruned only when a global listener is added or removed.
     */
    private val globalListeners = CopyOnWriteArrayList<WeakReference<Listener>>()

    /**
     * Root directory for the SimpleCache content and for the action files that upgradeActionFile
     * migrates.
     */
    private val cacheDir = File(SdkCore.context()?.filesDir, "obleno_downloads")
    /**
     * Shared by the cache and the download index; it is nullable only so cleanup can drop it, and
     * the code that forces it non-null must run before cleanup or after reinit.
     */
    private var databaseProvider: DatabaseProvider? = ExoDatabaseProvider(SdkCore.context()!!)
    /**
     * 31457280L is the evictor's byte limit, above which least recently used content is evicted.
     * The object initializer builds this on first access to CacheManager, so SdkCore must already
     * have a context.
     */
    private var cache: Cache = SimpleCache(cacheDir, LeastRecentlyUsedCacheEvictor(31457280L), databaseProvider!!)

    private var downloadManager: DownloadManager? = null
    /**
     * Makes onDownloadStarted fire once per download: QUEUED stores false, the first DOWNLOADING
     * event flips it to true and notifies, and COMPLETED removes the entry. A URL that reaches
     * DOWNLOADING with no entry here gets no start notification.
     */
    private val downloadStartedMap = mutableMapOf<String, Boolean>()
    /**
     * Attached as custom data to every DownloadRequest built by addAssetToCache; the same array
     * instance is shared by all requests.
     */
    private var appData = ByteArray(1024)

    /**
     * Returns the live private map rather than a copy, so changes made through it change who is
     * notified.
     */
    internal val listeners: MutableMap<String, CopyOnWriteArrayList<WeakReference<Listener>>>
        get() = listenersByAsset

    internal val globalListenerList: CopyOnWriteArrayList<WeakReference<Listener>>
        get() = globalListeners

    /**
     * Each callback receives the URI string of the affected download; a failure carries an Error
     * whose message holds the download's stop reason.
     */
    interface Listener {
        fun onDownloadStarted(assetUri: String)
        fun onDownloadCompleted(assetUri: String)
        fun onDownloadFailed(assetUri: String, error: Error)
    }

    /**
     * The single listener registered on the download manager; it turns state changes into Listener
     * callbacks and analytics events, and states not handled in the when, such as stopped or
     * removing, have no effect.
     */
    private val downloadListener: DownloadManager.Listener = object : DownloadManager.Listener {

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
                // A download without a request URI produces no callback or event.
                val url = download.request?.uri?.toString()
                if (url != null) {
                    when (download.state) {
                        // (0)
                        Download.STATE_QUEUED -> {
                            DebugLogger.log(
                                "STATE",
                                "QUEUING ---> uri:${url}, percentDownloaded: ${download.percentDownloaded}"
                            )
                            // A re-queued URL resets the flag, so its next DOWNLOADING state
                            // reports a start again.
                            downloadStartedMap[url] = false
                        }
                        // (2)
                        Download.STATE_DOWNLOADING -> {
                            DebugLogger.log(
                                "STATE",
                                "DOWNLOADING ---> uri:${url}, percentDownloaded: ${download.percentDownloaded}"
                            )
                            // DOWNLOADING repeats as progress changes; comparing with false skips
                            // both the already-notified case and URLs that have no entry.
                            if (downloadStartedMap[url] == false) {
                                downloadStartedMap[url] = true
                                // Per-asset listeners are notified before global ones; a cleared
                                // WeakReference yields null and is skipped, but it stays in the
                                // list.
                                listeners[url]?.iterator()
                                    ?.forEach {
                                        it.get()?.onDownloadStarted(url)
                                    }
                                globalListenerList.forEach {
                                    it.get()?.onDownloadStarted(url)
                                }
                                // The payload holds the default params, the asset URL and, when
                                // resolvable, a MIME type. For a content URI the type comes from
                                // the ContentResolver. Otherwise the extension is taken from the
                                // URL and lower-cased before lookup, so a URL ending in clip.mp4
                                // gives mp4, which MimeTypeMap maps to video/mp4.
                                val props = mutableMapOf<String, Any>().apply {
                                    putAll(AnalyticsEvent.defaultParams(null, null, null))
                                    put("assetUrl", url)
                                    val context = SdkCore.context()
                                    if (context != null) {
                                        // Any exception while resolving the type only leaves out
                                        // the mimeType key; the event is still sent.
                                        try {
                                            val uri = Uri.parse(url)
                                            val mimeType = if (uri.scheme == "content") {
                                                context.contentResolver.getType(uri)
                                            } else {
                                                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                    MimeTypeMap.getFileExtensionFromUrl(
                                                        uri.toString()
                                                    ).lowercase(Locale.getDefault())
                                                )
                                            }
                                            if (mimeType != null) {
                                                put("mimeType", mimeType)
                                            }
                                        } catch (e: Exception) { }
                                    }
                                }
                                // If there is no analytics sink, the event is dropped without
                                // error.
                                SdkCore.analyticsSink()?.track(
                                    AnalyticsEvent(
                                        "ad-asset-start-download",
                                        "PRE-CACHE",
                                        AnalyticsCollector.Level.INFO,
                                        props
                                    )
                                )
                            }
                        }
                        // (3)
                        Download.STATE_COMPLETED -> {
                            DebugLogger.log(
                                "STATE",
                                "COMPLETED ---> uri:${url}, percentDownloaded: ${download.percentDownloaded}"
                            )
                            // With the flag removed, a later QUEUED for the same URL starts the
                            // once-only cycle again.
                            downloadStartedMap.remove(url)
                            // Listener lists survive completion; they are dropped only by
                            // onDownloadRemoved or emptied by removeAssetFromCache and cleanup.
                            listeners[url]?.iterator()
                                ?.forEach {
                                    it.get()?.onDownloadCompleted(url)
                                }
                            globalListenerList.forEach {
                                it.get()?.onDownloadCompleted(url)
                            }
                            // Same payload as the start event; only the event name differs.
                            val props = mutableMapOf<String, Any>().apply {
                                putAll(AnalyticsEvent.defaultParams(null, null, null))
                                put("assetUrl", url)
                                val context = SdkCore.context()
                                if (context != null) {
                                    try {
                                        val uri = Uri.parse(url)
                                        val mimeType = if (uri.scheme == "content") {
                                            context.contentResolver.getType(uri)
                                        } else {
                                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                MimeTypeMap.getFileExtensionFromUrl(
                                                    uri.toString()
                                                ).lowercase(Locale.getDefault())
                                            )
                                        }
                                        if (mimeType != null) {
                                            put("mimeType", mimeType)
                                        }
                                    } catch (e: Exception) { }
                                }
                            }
                            SdkCore.analyticsSink()?.track(
                                AnalyticsEvent(
                                    "ad-asset-ready",
                                    "PRE-CACHE",
                                    AnalyticsCollector.Level.INFO,
                                    props
                                )
                            )
                        }
                        // (4)
                        Download.STATE_FAILED -> {
                            Log.d(
                                "STATE",
                                "FAILED ---> uri:${url}, dP: ${download.percentDownloaded}"
                            )
                            // Each listener gets its own Error built from the stopReason. The
                            // started flag is not removed on failure, so the map keeps this URL
                            // until it is queued again or cleanup runs.
                            listeners[url]?.iterator()
                                ?.forEach {
                                    it.get()
                                        ?.onDownloadFailed(url, Error("Stop Reason: ${download.stopReason}"))
                                }
                            globalListenerList.forEach {
                                it.get()
                                    ?.onDownloadFailed(url, Error("Stop Reason: ${download.stopReason}"))
                            }
                            val props = mutableMapOf<String, Any>().apply {
                                putAll(AnalyticsEvent.defaultParams(null, null, null))
                                put("assetUrl", url)
                                // The error field carries the SDK's raw pre-cache failure code as
                                // a string, and this event is tracked at ERROR level.
                                put(
                                    "error",
                                    SDKError.SDKErrorCode.PRE_CACHE_DOWNLOAD_FAILED.rawValue.toString()
                                )
                                val context = SdkCore.context()
                                if (context != null) {
                                    try {
                                        val uri = Uri.parse(url)
                                        val mimeType = if (uri.scheme == "content") {
                                            context.contentResolver.getType(uri)
                                        } else {
                                            MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                                MimeTypeMap.getFileExtensionFromUrl(
                                                    uri.toString()
                                                ).lowercase(Locale.getDefault())
                                            )
                                        }
                                        if (mimeType != null) {
                                            put("mimeType", mimeType)
                                        }
                                    } catch (e: Exception) { }
                                }
                            }
                            SdkCore.analyticsSink()?.track(
                                AnalyticsEvent(
                                    "ad-asset-download-error",
                                    "PRE-CACHE",
                                    AnalyticsCollector.Level.ERROR,
                                    props
                                )
                            )
                        }
                    }
                }
            }

        // Called when the manager removes a download, for example after cancelDownload; the
        // asset's whole listener list is dropped, so later interest in that asset needs a new
        // registration.
        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download
        ) {
            val url = download.request.uri?.toString()
            if (url != null) {
                listeners.remove(url)
            }
        }
    }

    // Declared after downloadListener so the listener exists when the download manager is set up.
    init {
        initDownloadManager()
    }

    /**
     * Registers the listener before submitting the request, so it is in place for the first state
     * change. No duplicate check is made, so a listener added twice is notified twice. The asset
     * string serves as both the request id and the parsed URI, so adding the same string again
     * targets the same entry in the manager. Nothing is queued while downloadManager is null, as
     * after cleanup.
     */
    fun addAssetToCache(assetUri: String, listener: Listener? = null) {
        if (listener != null) {
            if (listeners[assetUri] == null) {
                listeners[assetUri] = CopyOnWriteArrayList()
            }
            listeners[assetUri]?.add(WeakReference(listener))
        }

        val downloadRequest: DownloadRequest =
            DownloadRequest.Builder(assetUri, Uri.parse(assetUri)).setData(appData).build()
        downloadManager?.addDownload(downloadRequest)
    }

    /**
     * Builds the download stack from cache and databaseProvider, so both must exist before this
     * runs, as reinit ensures by recreating them first.
     */
    private fun initDownloadManager() {

        val upStreamDataSourceFactory: DefaultHttpDataSourceFactory =
            DefaultHttpDataSourceFactory(
                Util.getUserAgent(
                    SdkCore.context()!!,
                    "ExampleSDK-PreCache"
                )
            )

        val dataSourceFactory: DefaultDataSourceFactory =
            DefaultDataSourceFactory(SdkCore.context()!!, upStreamDataSourceFactory)
        val downloadIndex: DefaultDownloadIndex =
            DefaultDownloadIndex(databaseProvider!!)

        // Imports legacy action files into the index and deletes them; entries from
        // tracked_actions are added as already completed, and those from actions as new downloads.
        upgradeActionFile("actions", downloadIndex, false)
        upgradeActionFile("tracked_actions", downloadIndex, true)

        // Downloads write into the same cache that getCacheDataSourceFactory reads for playback.
        val downloaderConstructorHelper = CacheDataSource.Factory()
            .setCache(cache)
        val downloaderFactory = DefaultDownloaderFactory(downloaderConstructorHelper)

        downloadManager =
            DownloadManager(
                SdkCore.context()!!,
                downloadIndex,
                downloaderFactory
            )

        downloadManager?.addListener(downloadListener)
        // Only one download runs at a time; other requests stay in the QUEUED state until it
        // finishes.
        downloadManager?.maxParallelDownloads = 1

        // Downloads restored from the index resume at once if the manager starts out paused.
        if (downloadManager?.downloadsPaused == true) downloadManager?.resumeDownloads()
    }

    private fun upgradeActionFile(
        fileName : String,
        downloadIndex : DefaultDownloadIndex,
        addNewDownloadsAsCompleted : Boolean
    ) {
        // An IOException is logged and swallowed, so a bad action file does not stop
        // initialization; deleteOnFailure tells the utility to delete a file it cannot parse.
        try {
            ActionFileUpgradeUtil.upgradeAndDelete(
                File(cacheDir, fileName),
                /* downloadIdProvider= */ null,
                downloadIndex,
                /* deleteOnFailure= */ true,
                addNewDownloadsAsCompleted
            )
        } catch (e : IOException) {
            com.google.android.exoplayer2.util.Log.e(
                "CacheManager",
                "Failed to upgrade action file: $fileName",
                e
            )
        }
    }

    /**
     * Only empties the listener list; the download and its cached data stay, and the empty list
     * remains in the map.
     */
    fun removeAssetFromCache(assetUri: String) {
        listeners[assetUri]?.clear()
    }

    /**
     * CopyOnWriteArrayList iterates over a snapshot, so removing during forEach does not throw
     * ConcurrentModificationException.
     */
    private fun removeClearedGlobalListeners() {
        globalListeners.forEach {
            if (it.get() == null) {
                globalListeners.remove(it)
            }
        }
    }

    /**
     * Referents are compared by equality, so a listener already present is not added twice;
     * pruning first keeps collected references from piling up.
     */
    fun addGlobalListener(listener: Listener) {
        removeClearedGlobalListeners()
        var exists = false
        globalListeners.iterator().forEach {
            if (it.get() == listener) {
                exists = true
            }
        }
        if (!exists) {
            globalListeners.add(WeakReference(listener))
        }
    }

    // Removes the listener corresponding to the current asset.
    fun removeListener(assertUri: String, listener: Listener) {
        val assetListeners = listeners[assertUri]
        val i = assetListeners?.iterator()
        if (i != null) {
            // The iterator walks a snapshot, so matching entries are removed from the list itself.
            // Every matching entry is removed, not only the first.
            while (i.hasNext()) {
                val ref = i.next()
                if (ref.get() == listener) {
                    assetListeners?.remove(ref)
                }
            }
        }
    }

    /**
     * Removes every entry whose referent equals the listener, after collected entries have been
     * pruned.
     */
    fun removeGlobalListener(listener: Listener) {
        removeClearedGlobalListeners()
        globalListeners.forEach {
            if (it.get() == listener) {
                globalListeners.remove(it)
            }
        }
    }

    /**
     * Matches current downloads by URI string and removes only those below 100 percent, so
     * finished assets stay cached. Removal uses the asset string as the id, which equals the URI
     * for requests made by addAssetToCache.
     */
    fun cancelDownload(assetUri: String) {
        downloadManager?.currentDownloads?.forEach {
            if (it.request?.uri.toString() == assetUri && it.percentDownloaded < 100) {
                downloadManager?.removeDownload(assetUri)
            }
        }
    }

    /**
     * Each request id goes to cancelDownload, which compares it with URIs; for requests made by
     * addAssetToCache the two are the same string, and every call scans the current downloads
     * again.
     */
    fun cancelAllDownloads() {
        downloadManager?.currentDownloads?.forEach {
            cancelDownload(it.request.id)
            Log.d("CacheManager", "REMOVE download:${it.request?.uri} - ${it.percentDownloaded}")
        }
    }

    // Clears the listeners and the download state, and releases the download manager, cache and database provider.
    fun cleanup() {
        listenersByAsset.clear()
        // The listener is detached before release, so no further state changes reach it during
        // shutdown.
        downloadManager?.removeListener(downloadListener)
        downloadManager?.release()
        cache.release()
        (databaseProvider as? ExoDatabaseProvider)?.close()
        // With the provider and manager set to null, addAssetToCache queues nothing until reinit
        // rebuilds them.
        databaseProvider = null
        downloadManager = null
        downloadStartedMap.clear()
        globalListeners.clear()
    }

    /**
     * Playback reads from the pre-cache first and falls back to the supplied HTTP factory.
     * FLAG_BLOCK_ON_CACHE makes a read wait when another reader holds the same cache key, rather
     * than going upstream.
     */
    fun getCacheDataSourceFactory(upstreamFactory: DefaultHttpDataSourceFactory): CacheDataSourceFactory {
        return CacheDataSourceFactory(
            cache,
            upstreamFactory,
            FileDataSourceFactory(),
            null,
            CacheDataSource.FLAG_BLOCK_ON_CACHE,
            null
        )
    }

    /**
     * Order matters: cleanup releases the old SimpleCache before a new one opens the same
     * directory, and the provider and cache must exist before initDownloadManager reads them.
     */
    internal fun reinit() {
        cleanup()
        databaseProvider = ExoDatabaseProvider(SdkCore.context()!!)
        cache = SimpleCache(cacheDir, LeastRecentlyUsedCacheEvictor(31457280L), databaseProvider!!)
        initDownloadManager()
    }
}
