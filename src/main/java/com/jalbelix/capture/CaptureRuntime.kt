package com.jalbelix.capture

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.jalbelix.capture.card.CardDropInbox
import com.jalbelix.capture.core.CaptureController
import com.jalbelix.capture.core.DrainOutcome
import com.jalbelix.capture.core.IngestSourceTransport
import com.jalbelix.capture.core.IntentStore
import com.jalbelix.capture.core.QueueRecord
import com.jalbelix.capture.core.QueueStore
import com.jalbelix.capture.core.UploadCoordinator
import com.jalbelix.capture.core.UploadScheduler
import com.jalbelix.client.JalbeLixClient
import com.jalbelix.client.UrlConnectionTransport
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * Process-scoped capture runtime: durable queue, capture controller and uploader,
 * owned by the Application so capture survives the Activity.
 *
 * On construction the queue is reconciled. While the activity is visible or a capture
 * is running, a network callback triggers uploads when connectivity returns.
 */
class CaptureRuntime(private val app: Application) {

    companion object {
        private const val TAG = "JalbeLixCapture"
        /**
         * Throws ClassCastException if the application is not JalbeLixCaptureApp.
         */
        fun of(context: Context): CaptureRuntime =
            (context.applicationContext as JalbeLixCaptureApp).runtime
    }

    val vault = CredentialVault(app)

    val root: File = File(app.filesDir, "capture")

    /** Durable capture queue. */
    val queue: QueueStore = QueueStore(root)
    val cardDropDir: File = File(root, "card-drop")
    val controller: CaptureController = CaptureController(
        IntentStore(File(root, "intent.json")),
        queue,
    )

    /** Operational recorder status text; null when there is nothing to show. */
    @Volatile
    var recorderStatus: String? = null

    /** Change callbacks, invoked on the main thread. */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Iteration works on a snapshot, so listeners may add or remove themselves while being
     * notified.
     */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()

    private val uploadExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "ps-upload")
    }
    /**
     * The lambda builds a new client on every call, so a drain picks up the current origin and
     * token; a null client means the vault has no host or token yet.
     */
    private val coordinator = UploadCoordinator(queue, clientProvider = { src -> client(src) }, profileProvider = vault::profileId)

    private val scheduler = UploadScheduler(
        executor = uploadExecutor,
        coordinator = coordinator,
        gate = { activityVisible || capturing },
        onOutcome = { o ->
            lastDrain = o
            notifyChanged()
        },
    )

    @Volatile var activityVisible: Boolean = false
        set(value) {
            // The field is set first because updateNetworkCallback reads activityVisible and
            // capturing.
            field = value
            updateNetworkCallback()
            updateCardWatch(value)
            if (value) {
                // Foreground return: scan the card-drop folder once, then sync.
                scanCardDrop()
                triggerUpload()
            }
        }
    @Volatile var capturing: Boolean = false
        set(value) {
            field = value
            updateNetworkCallback()
            // A capture state change alone still needs listeners refreshed.
            notifyChanged()
        }

    @Volatile var lastDrain: DrainOutcome? = null
        private set

    /** Number of records enqueued by the last card-drop scan. */
    @Volatile var lastCardScanEnqueued: Int = 0
        private set

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var cardInbox: CardDropInbox? = null

    init {
        cardDropDir.mkdirs()
        controller.onProcessStart()
        val report = queue.reconcile()
        Log.i(TAG, "reconcile recovered=${report.recovered} quarantined=${report.quarantined} orphans=${report.orphans} missing=${report.missing}")
    }

    /**
     * Fresh authenticated client per caller. Null if host or token is missing.
     * [source] labels the upload's provenance.
     */
    fun client(source: String = IngestSourceTransport.PHONE): JalbeLixClient? {
        val base = vault.origin() ?: return null
        val token = vault.token()
        if (token.isNullOrBlank()) return null
        return JalbeLixClient(
            baseUrl = base,
            tokenProvider = { vault.token() ?: "" },
            transport = IngestSourceTransport(UrlConnectionTransport(), source),
        )
    }

    /** Trigger a background drain pass. */
    fun triggerUpload() {
        scheduler.trigger()
    }

    /** Approves re-creation of a queued item on the upload thread, then triggers upload. */
    fun approveRecreate(localSessionId: String) {
        // Runs on the single upload thread, the same executor the scheduler drains on, so the
        // approval cannot interleave with a drain pass.
        uploadExecutor.execute { coordinator.approveRecreate(localSessionId) }
        triggerUpload()
    }

    /** Manual "retry all" for items held in error status. */
    fun retryAll() {
        uploadExecutor.execute { queue.requeueErrors() }
        triggerUpload()
    }

    /** Manual card-drop scan. Returns enqueued records. */
    fun scanCardDrop(): List<QueueRecord> {
        // Without a profile, nothing is scanned and lastCardScanEnqueued keeps its previous value.
        val profile = vault.profileId() ?: return emptyList()
        val out = CardDropInbox(cardDropDir, queue, profile).scanOnce()
        lastCardScanEnqueued = out.size
        if (out.isNotEmpty()) triggerUpload()
        notifyChanged()
        return out
    }

    /** Register an observer fired on the main thread by [notifyChanged]. */
    fun addListener(l: () -> Unit): Boolean = listeners.add(l)
    fun removeListener(l: () -> Unit): Boolean = listeners.remove(l)

    /** Posts a change notification to all listeners on the main thread. */
    fun notifyChanged(): Boolean = main.post { listeners.forEach { it() } }

    @Synchronized
    private fun updateCardWatch(want: Boolean) {
        if (want) {
            val profile = vault.profileId() ?: return
            // At most one watcher exists, and it keeps the profile it started with until the
            // activity is hidden.
            if (cardInbox == null) {
                cardInbox = CardDropInbox(cardDropDir, queue, profile).also { it.start(5_000) }
            }
        } else {
            cardInbox?.stop()
            cardInbox = null
        }
    }

    /**
     * Both setters can call this from any thread; locking keeps the null check and the assignment
     * together so the callback is never registered twice.
     */
    @Synchronized
    private fun updateNetworkCallback() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val want = activityVisible || capturing
        if (want && networkCallback == null) {
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    triggerUpload()
                }
            }
            try {
                cm.registerDefaultNetworkCallback(cb)
                // Stored only after registration succeeds; on failure the field stays null and the
                // next state change tries again.
                networkCallback = cb
            } catch (e: Exception) {
                Log.w(TAG, "network callback unavailable: ${e.javaClass.simpleName}")
            }
        } else if (!want && networkCallback != null) {
            // Unregister failures are ignored and the field is cleared either way, so a later
            // visible or capturing state registers a fresh callback.
            try { cm.unregisterNetworkCallback(networkCallback!!) } catch (_: Exception) {}
            networkCallback = null
        }
    }
}
