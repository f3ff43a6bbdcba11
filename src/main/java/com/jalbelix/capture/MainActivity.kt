/*
 * Builds an Android operator screen in code that saves an origin and device token, starts, pauses
 * and stops microphone capture through CaptureService, and shows upload queue and latency figures.
 * Actions pass through the shared CaptureRuntime: its controller decides whether a start is
 * allowed, and intents to CaptureService carry record, pause and stop. render() reads controller
 * state, queue stats and records back from the runtime and redraws every view. A runtime listener
 * and a one-second self-reposting runnable both call render(); both are attached in onStart and
 * removed in onStop, so the screen redraws only while visible.
 */
package com.jalbelix.capture

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.jalbelix.capture.core.CaptureController
import com.jalbelix.capture.core.CaptureMode
import com.jalbelix.capture.core.SegmentState
import com.jalbelix.capture.core.SessionCreateState
import com.jalbelix.capture.core.StartDecision
import com.jalbelix.capture.core.UxCopy
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Operator console: explicit Start / Pause / Stop, a capture HUD
 * (recording / paused / stopped / interrupted / failed), visible queue
 * state, and the latency of the last stopped segment.
 *
 * Capture state shown here comes from the [CaptureController]
 * via [CaptureRuntime].
 */
class MainActivity : Activity() {

  /**
   * Assigned in onCreate before buildUi; every handler reaches the vault, queue and controller
   * through it.
   */
  private lateinit var runtime: CaptureRuntime
  /**
   * Bound to the main looper, so the refresher's render() calls run on the UI thread.
   */
  private val main = Handler(Looper.getMainLooper())

  private lateinit var originField: EditText
  private lateinit var tokenField: EditText
  private lateinit var stateText: TextView
  private lateinit var bannerText: TextView
  private lateinit var queueText: TextView
  private lateinit var noticeText: TextView
  private lateinit var startBtn: Button
  private lateinit var pauseBtn: Button
  private lateinit var stopBtn: Button
  private lateinit var retryBtn: Button
  private lateinit var recoverBtn: Button
  private lateinit var settingsBtn: Button

  /**
   * Renders, then reposts itself 1000 ms later, so queue and latency lines update without a
   * listener callback; only onStop's removeCallbacks ends the loop.
   */
  private val refresher = object : Runnable {
    override fun run() {
      render()
      main.postDelayed(this, 1000)
    }
  }

  /**
   * Kept as one field so addListener and removeListener receive the same lambda instance; a fresh
   * lambda at removal would not match the registered one.
   */
  private val listener: () -> Unit = { render() }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    runtime = CaptureRuntime.of(this)
    setContentView(buildUi())
    // Only the origin is prefilled; the token field starts empty so the saved secret is never
    // shown back.
    originField.setText(runtime.vault.origin() ?: "")
  }

  override fun onStart() {
    super.onStart()
    runtime.addListener(listener)
    runtime.activityVisible = true
    main.post(refresher)
  }

  /**
   * Undoes onStart, so no render() runs after the activity is hidden.
   */
  override fun onStop() {
    main.removeCallbacks(refresher)
    runtime.removeListener(listener)
    runtime.activityVisible = false
    super.onStop()
  }

  /**
   * vault.save rejects bad input with IllegalArgumentException, whose message is shown; on success
   * the token field is cleared and an upload pass is triggered. render() runs in both cases.
   */
  private fun onSave() {
    try {
      runtime.vault.save(originField.text.toString(), tokenField.text.toString())
      tokenField.setText("")
      notice("Saved. Token stored encrypted on this device.")
      runtime.triggerUpload()
    } catch (e: IllegalArgumentException) {
      notice("Not saved: ${e.message}")
    }
    render()
  }

  /**
   * Gates run in order: credentials, runtime permissions, usable notifications, free storage, then
   * the controller's decision. Any failed gate shows a notice and returns without sending anything
   * to CaptureService.
   */
  private fun onStartOrResume() {
    if (runtime.vault.profileId() == null || !runtime.vault.hasToken()) {
      notice("Configure JalbeLix origin and token first.")
      return
    }
    // Runtime permissions not granted yet (notifications only on Android 13+).
    val needed = mutableListOf<String>()
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      needed += Manifest.permission.RECORD_AUDIO
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
      needed += Manifest.permission.POST_NOTIFICATIONS
    }
    if (needed.isNotEmpty()) {
      // Returns after requesting; a grant does not start capture, and the user must press Start
      // again.
      requestPermissions(needed.toTypedArray(), REQ_PERMS)
      return
    }
    if (!CaptureService.notificationsUsable(this)) {
      notice("Recording needs a visible notification. Enable JalbeLix notifications " +
        "(and the Recording channel), then press Start again.")
      // Reveals the settings button, which buildUi hides at first.
      settingsBtn.visibility = View.VISIBLE
      return
    }
    // Require at least 64 MiB of free storage.
    if (runtime.root.usableSpace < MicRecorder.MIN_START_FREE_BYTES) {
      notice("Not enough free storage to record safely.")
      return
    }
    // A Refused decision only shows its reason label. Record sends ACTION_RECORD, and d.resumed
    // picks the resume or recording notice.
    when (val d = runtime.controller.requestStart(runtime.vault.profileId())) {
      is StartDecision.Refused -> notice(UxCopy.labelForCaptureReason(d.reason))
      is StartDecision.Record -> {
        CaptureService.send(this, CaptureService.ACTION_RECORD)
        notice(if (d.resumed) UxCopy.REASON_USER_RESUME else UxCopy.MODE_RECORDING)
      }
    }
    render()
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // Ignores any request code other than the one onStartOrResume used.
    if (requestCode != REQ_PERMS) return
    // Keeps each permission whose result at the same index is not GRANTED; getOrNull counts a
    // missing result as denied. Example: [RECORD_AUDIO, POST_NOTIFICATIONS] with [GRANTED, DENIED]
    // yields POST_NOTIFICATIONS, shown after the last dot.
    val denied = permissions.filterIndexed { i, _ ->
      grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED
    }
    if (denied.isEmpty()) {
      notice("Permissions granted. Press Start to record.")
    } else {
      notice(
        "Not recording: denied ${denied.joinToString { it.substringAfterLast('.') }}. " +
          "Grant in app settings."
      )
      settingsBtn.visibility = View.VISIBLE
    }
  }

  private fun onPauseCapture() {
    // Only sends the intent; the screen changes when the runtime listener or the refresher next
    // calls render().
    CaptureService.send(this, CaptureService.ACTION_PAUSE)
    notice("Paused — press Resume to continue. Nothing resumes on its own.")
  }

  private fun onStopCapture() {
    CaptureService.send(this, CaptureService.ACTION_STOP)
    notice("Stopped. Queued audio keeps uploading until accepted.")
  }

  private fun onRecover() {
    // The filter skips sessions already approved, so pressing Recover twice does not approve a run
    // again, and the notice counts only newly approved runs.
    val ambiguous = runtime.queue.sessions().filter {
      it.createState == SessionCreateState.AMBIGUOUS && !it.recreateApprovedByUser
    }
    ambiguous.forEach { runtime.approveRecreate(it.localSessionId) }
    notice(
      "Will create a new JalbeLix session for ${ambiguous.size} run(s). " +
        "An earlier empty session may remain on the server."
    )
  }

  /** Opens this app's details while the microphone is not granted, else its notification settings. */
  private fun openSettings() {
    // While RECORD_AUDIO is not granted, opens the app details page; otherwise opens this
    // package's notification settings.
    val i = if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    } else Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
      .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    startActivity(i)
  }

  private fun render() {
    val s = runtime.controller.current()
    val capturing = runtime.capturing
    val stats = runtime.queue.stats()
    // The HUD is derived from mode, the runtime's capturing flag and the reason, and supplies the
    // label, tone and optional banner.
    val hud = UxCopy.hud(s.mode, capturing, s.reason)

    // Large visible state (not colour-only: the label names it).
    stateText.text = buildString {
      append(hud.stateLabel)
      append("\nOrigin: ").append(runtime.vault.origin() ?: "not set")
      append(" · token: ").append(if (runtime.vault.hasToken()) "saved" else "not set")
    }
    styleState(hud.tone)

    // A null banner hides the view instead of leaving stale text.
    hud.banner?.let {
      bannerText.visibility = View.VISIBLE
      bannerText.text = it
      bannerText.setBackgroundColor(toneColor(hud.tone))
    } ?: run { bannerText.visibility = View.GONE }

    // Queue breakdown; orphaned audio files are counted apart from
    // retryable errors.
    val records = runtime.queue.records()
    // Orphans are counted from records and subtracted from stats.error. Example: error 5 with 2
    // orphans gives 3 retryable.
    val orphans = records.count {
      it.state == SegmentState.ERROR && it.errorCode == "orphan_no_metadata"
    }
    val retryableErrors = stats.error - orphans
    queueText.text = buildString {
      append("Queue — ")
      append(UxCopy.SEG_PENDING).append(": ").append(stats.pending)
      append(" · ").append(UxCopy.SEG_ACKNOWLEDGED).append(": ").append(stats.acknowledged)
      // Pending and acknowledged counts always appear; open, error, orphan and quarantine lines
      // appear only when nonzero.
      if (stats.open > 0) append(" · ").append(UxCopy.SEG_OPEN).append(": ").append(stats.open)
      if (retryableErrors > 0) append("\n").append(UxCopy.SEG_ERROR).append(": ")
        .append(retryableErrors)
      if (orphans > 0) append("\n").append(UxCopy.ORPHAN).append(": ")
        .append(orphans)
      if (stats.quarantined > 0) append("\n").append(UxCopy.SEG_QUARANTINED).append(": ")
        .append(stats.quarantined)
      append("\nDisk used ${mb(stats.diskBytes)} · free ${mb(stats.usableBytes)}")
      append("\nCard drop: ").append(runtime.cardDropDir.absolutePath)

      runtime.lastDrain?.let { append("\nLast upload pass: ").append(UxCopy.labelForDrain(it)) }
      stats.lastError?.let { append("\nLast error: ").append(UxCopy.labelForUploadError(it)) }
      if (stats.ambiguousSessions > 0) {
        append("\n").append(stats.ambiguousSessions).append(" run(s): ")
          .append(UxCopy.CREATE_AMBIGUOUS)
      }

      // Latency: measured hops only, labelled; STT/structuring hops are
      // declared unmeasured and "synced" is shown only after a server ACK.
      append("\n").append(UxCopy.LATENCY_HEADER)
      // Picks the last record, in the queue's order, that has a capture end time.
      val latest = records.lastOrNull { it.captureEndedAtMs != null }
      if (latest == null) {
        append("\n").append(UxCopy.LATENCY_NONE)
      } else {
        // The lastOrNull predicate already required captureEndedAtMs to be non-null.
        val ended = latest.captureEndedAtMs!!
        // This hop is passed null; no value is computed for it here.
        append("\n").append(UxCopy.hop(UxCopy.HOP_SEGMENT_REMAINDER, null))
        // Queue hop = last attempt minus capture end, null before any attempt. Example: ended
        // 10_000, attempt 12_500 gives 2_500 ms.
        append("\n").append(
          UxCopy.hop(
            UxCopy.HOP_QUEUE,
            latest.lastAttemptAtMs?.let { it - ended }
          )
        )
        // Transfer hop = acknowledgement minus last attempt, null if either is missing. Example:
        // 13_100 − 12_500 = 600 ms.
        append("\n").append(
          UxCopy.hop(
            UxCopy.HOP_TRANSFER,
            latest.acknowledgedAtMs?.let { ack -> latest.lastAttemptAtMs?.let { ack - it } }
          )
        )
        append("\n").append(UxCopy.HOP_STT).append(": ")
          .append(UxCopy.NOT_MEASURED_SERVER_SIDE)
        append("\n").append(UxCopy.HOP_STRUCTURING).append(": ")
          .append(UxCopy.NOT_MEASURED_SERVER_SIDE)
        // Synced is shown only for an ACKNOWLEDGED record that has an acknowledgement time.
        if (latest.state == SegmentState.ACKNOWLEDGED && latest.acknowledgedAtMs != null) {
          append("\n").append(UxCopy.SYNCED_PREFIX).append(' ')
            .append(clockTime(latest.acknowledgedAtMs)).append(" · ").append(UxCopy.SEG_ACKNOWLEDGED)
        } else {
          append("\n").append(UxCopy.NOT_SYNCED)
        }
      }
      append("\n").append(UxCopy.STT_PROVIDER_NOTE)
    }

    // Button enablement follows the controller's mode.
    val busy = s.mode == CaptureMode.RECORDING
    startBtn.text = if (s.mode == CaptureMode.PAUSED) "Resume" else "Start"
    // Start stays disabled while the service still reports capturing, even if the controller has
    // left RECORDING.
    startBtn.isEnabled = !busy && !capturing
    pauseBtn.isEnabled = busy
    // Stop stays enabled whenever capture is running, even if the controller already says STOPPED.
    stopBtn.isEnabled = s.mode != CaptureMode.STOPPED || capturing
    // Retry is enabled when any segment is pending or in error, orphans included.
    retryBtn.isEnabled = stats.pending + stats.error > 0
    recoverBtn.visibility = if (stats.ambiguousSessions > 0) View.VISIBLE else View.GONE
  }

  /**
   * STOPPED gets normal slate text on translucent grey; every other tone gets bold white text on
   * its colour.
   */
  private fun styleState(tone: UxCopy.HudTone) {
    stateText.setTypeface(
      Typeface.DEFAULT,
      if (tone == UxCopy.HudTone.STOPPED) Typeface.NORMAL else Typeface.BOLD
    )
    stateText.setTextColor(if (tone == UxCopy.HudTone.STOPPED) SLATE else Color.WHITE)
    stateText.setBackgroundColor(toneColor(tone))
  }

  private fun toneColor(tone: UxCopy.HudTone): Int = when (tone) {
    UxCopy.HudTone.RECORDING -> GREEN
    UxCopy.HudTone.STARTING -> CYAN
    UxCopy.HudTone.PAUSED -> AMBER
    UxCopy.HudTone.INTERRUPTED, UxCopy.HudTone.FAILED -> RED
    // Alpha 70 of 255 makes the stopped background a faint grey.
    UxCopy.HudTone.STOPPED -> ColorUtils.setAlphaComponent(Color.parseColor("#94A3B8"), 70)
  }

  private fun notice(msg: String) {
    noticeText.text = msg
  }

  /**
   * Divides by 1_048_576 and keeps one decimal; 5_242_880 bytes gives "5.0 MB", with the default
   * locale's decimal separator.
   */
  private fun mb(b: Long) = "%.1f MB".format(b / (1024.0 * 1024.0))

  /**
   * Formats in the device's default zone as HH:mm:ss.
   */
  private fun clockTime(ms: Long): String =
    LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())
      .format(CLOCK_FMT)

  /**
   * Creates and assigns every lateinit view, so it must finish before any render() or notice()
   * call.
   */
  private fun buildUi(): View {
    // 16 dp in pixels; at density 2.0 this is 32.
    val pad = (16 * resources.displayMetrics.density).toInt()
    val col = makeColumn(this, "JalbeLix Capture")

    col.addView(makeLabel(this, "JalbeLix origin (isolated test server)"))
    originField = EditText(this).apply {
      hint = "http://10.0.2.2:3000"
      inputType =
        InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
      setSingleLine(true)
    }
    col.addView(originField)

    col.addView(makeLabel(this, "Device token (leave blank to keep saved token)"))
    tokenField = EditText(this).apply {
      setSingleLine(true)
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      transformationMethod = PasswordTransformationMethod.getInstance()
      // Keeps autofill services away from the token field.
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }
    col.addView(tokenField)

    col.addView(makeButton(this, "Save credentials") { onSave() })

    stateText = TextView(this).apply {
      textSize = 18f
      setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
    }
    col.addView(stateText)

    bannerText = TextView(this).apply {
      textSize = 15f
      setTextColor(Color.WHITE)
      setPadding(pad / 2, pad / 2, pad / 2, pad / 2)
      visibility = View.GONE
    }
    col.addView(bannerText)

    col.addView(makeButton(this, "Start") { onStartOrResume() }.also { startBtn = it })
    col.addView(makeButton(this, "Pause") { onPauseCapture() }.also { pauseBtn = it })
    col.addView(makeButton(this, "Stop") { onStopCapture() }.also { stopBtn = it })

    queueText = TextView(this).apply {
      textSize = 14f
      setPadding(0, pad, 0, pad / 2)
    }
    col.addView(queueText)

    col.addView(makeButton(this, "Retry failed") {
      runtime.retryAll()
      notice("Retrying queued uploads and segments that need attention.")
    }.also { retryBtn = it })

    // Hidden at first; render() shows it only while ambiguous sessions exist.
    col.addView(makeButton(this, "Recover: create new session") { onRecover() }.also {
      recoverBtn = it
      it.visibility = View.GONE
    })

    // Hidden at first; only the permission and notification paths reveal it, and nothing hides it
    // again.
    col.addView(makeButton(this, "Open notification / app settings") { openSettings() }.also {
      settingsBtn = it
      it.visibility = View.GONE
    })

    col.addView(
      makeButton(this, "Review suggestions — confirm tasks") {
        startActivity(Intent(this, ConfirmSheetActivity::class.java))
      }
    )

    col.addView(
      makeButton(this, "Scan ESP card drop folder") {
        // Card files are scanned only once a profile id exists; the notice reports how many files
        // the scan returned.
        if (runtime.vault.profileId() != null) {
          val n = runtime.scanCardDrop().size
          notice(
            if (n == 0) "No new WAVs in ${runtime.cardDropDir.absolutePath}"
            else "Enqueued $n card file(s) from drop folder; uploading with X-Ingest-Source: card."
          )
          render()
        } else {
          notice("Save credentials first so card drops bind to your profile.")
        }
      }
    )

    noticeText = TextView(this).apply {
      textSize = 14f
      setPadding(0, pad, 0, 0)
    }
    col.addView(noticeText)

    col.addView(
      makeLabel(
        this,
        "\nESP32-S3: use scripts/esp-serial-bridge.mjs on a PC for UART " +
          "pull+upload, or copy finalized WAV files into the on-device card-drop " +
          "folder (shown after Scan). Phone mic capture is unchanged.\n\n" +
          "Limits: capture runs only while the notification is shown. Pause/Stop " +
          "are kept across reconnects and app restarts; nothing restarts the " +
          "microphone automatically. Some phones may still stop background " +
          "capture; all-day capture is not guaranteed."
      )
    )

    // Wraps the column so the long form scrolls on small screens.
    return ScrollView(this).also { it.addView(col) }
  }

  private companion object {
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    const val REQ_PERMS = 41
    val CLOCK_FMT: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")

    // State-panel and banner colour tones.
    val GREEN = Color.parseColor("#15803D")
    val CYAN = Color.parseColor("#0E7490")
    val AMBER = Color.parseColor("#B45309")
    val RED = Color.parseColor("#B91C1C")
    val SLATE = Color.parseColor("#334155")
  }
}

/** A vertical column padded by 16 dp, headed by [title]. */
internal fun makeColumn(context: Context, title: String) =
  LinearLayout(context).apply {
    // Same 16 dp conversion as buildUi; the title is the column's first child.
    val pad = (16 * context.resources.displayMetrics.density).toInt()
    orientation = LinearLayout.VERTICAL
    setPadding(pad, pad, pad, pad)
    addView(TextView(context).apply {
      text = title
      textSize = 22f
    })
  }

internal fun makeLabel(context: Context, t: String) =
  TextView(context).apply {
    text = t
    textSize = 14f
  }

internal fun makeButton(context: Context, t: String, onClick: () -> Unit) =
  Button(context).apply {
    text = t
    setOnClickListener { onClick() }
  }
