package com.jalbelix.capture

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.jalbelix.capture.core.ConfirmSheet
import com.jalbelix.capture.core.UxCopy

/**
 * Review sheet: for each run whose server session exists, loads its suggestions through
 * [ConfirmSheet] and confirms one, or dismisses. Network calls run off the main thread.
 */
class ConfirmSheetActivity : Activity() {

  private lateinit var runtime: CaptureRuntime
  private lateinit var sheet: ConfirmSheet
  private val main = Handler(Looper.getMainLooper())
  private lateinit var noticeText: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    runtime = CaptureRuntime.of(this)
    sheet = ConfirmSheet(clientFor = { runtime.client() })
    val col = makeColumn(this, "Review suggestions")
    noticeText = makeLabel(this, "")
    col.addView(noticeText)
    for (s in runtime.queue.sessions()) {
      val serverSessionId = s.serverSessionId ?: continue
      val rows = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
      col.addView(makeButton(this, "Load suggestions — run ${s.localSessionId}") {
        offMain({ sheet.load(serverSessionId) }) { showLoad(rows, serverSessionId, it) }
      })
      col.addView(rows)
    }
    col.addView(makeButton(this, "Dismiss") { noticeText.text = sheet.dismiss() })
    setContentView(ScrollView(this).also { it.addView(col) })
  }

  private fun showLoad(rows: LinearLayout, serverSessionId: String, load: ConfirmSheet.Load) {
    rows.removeAllViews()
    when (load) {
      is ConfirmSheet.Load.Message -> noticeText.text = load.copy
      is ConfirmSheet.Load.Rows -> load.suggestions.forEach { sug ->
        rows.addView(TextView(this).apply {
          text = "${UxCopy.labelForSuggestionKind(sug.kind)}: ${sug.title}"
          textSize = 15f
        })
        rows.addView(makeButton(this, UxCopy.CONFIRM_BTN) {
          offMain({ sheet.confirm(serverSessionId, sug.suggestionId) }) { noticeText.text = it }
        })
      }
    }
  }

  private fun <T> offMain(work: () -> T, then: (T) -> Unit) {
    Thread({
      val result = work()
      main.post { if (!isDestroyed) then(result) }
    }, "ps-confirm").start()
  }
}
