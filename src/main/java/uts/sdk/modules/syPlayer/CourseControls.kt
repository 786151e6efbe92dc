/*
 * Builds the overlay of course playback controls that sits over a video or audio surface and turns
 * each tap into a named action string sent to the `action` callback. The host feeds state in
 * through `configure` (mode, title, speed, artwork), `setPlaying` and repeated `update` calls with
 * position, duration and chapter times. A drag on the timeline flows back out through `seek` and
 * `interact`. The shared `editing` flag keeps `update` from moving the thumb or rewriting the time
 * label while the user drags.
 */
package uts.sdk.modules.syPlayer

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.view.isVisible
import kotlin.math.roundToInt

@SuppressLint("ViewConstructor")
internal class CourseControls(
	context: Context,
	action: (String) -> Unit,
	seek: (Double) -> Unit,
	interact: () -> Unit,
) : FrameLayout(context) {
	/**
	 * Holds every tappable control, so `show` can hide them together while the audio artwork and
	 * note, added beneath it, keep their own visibility.
	 */
	private val overlay = FrameLayout(context)
	private val audioArt = ImageView(context).apply {
		scaleType = ImageView.ScaleType.CENTER_CROP
		alpha = .42f
	}
	private val audioNote = label("正在播放音频")
	private val close = ChevronButton(context).apply {
		contentDescription = "收起课程"
		background = controlBackground()
		setOnClickListener { action("collapse") }
	}
	private val audio = button("♫  切换至音频", "切换至音频") { action("audio") }
	private val titleView = label("").apply {
		maxLines = 1
		ellipsize = TextUtils.TruncateAt.END
	}
	private val toggle = button("▶", "播放") { action("toggle") }.apply {
		textSize = 22f
	}
	private val back = button("−15", "后退 15 秒") { action("back") }
	private val forward = button("+30", "前进 30 秒") { action("forward") }
	private val fullscreen = button("⛶", "全屏") { action("fullscreen") }
	private val rate = button("1×", "倍速") { action("rate") }
	private val time = label("0:00 / 0:00")
	private val timeline = ChapterSeekBar(context)
	/**
	 * Duration in seconds from the latest `update`; both the drag preview and the final seek scale
	 * the bar's progress by it.
	 */
	private var length = 0.0
	/**
	 * True only between the start and stop of a user drag on the timeline.
	 */
	private var editing = false
	/**
	 * Compared by reference in `configure`, so the artwork is decoded again only when a different
	 * array instance arrives.
	 */
	private var lastArt: ByteArray? = null

	init {
		addView(
			audioArt,
			LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
		)
		addView(audioNote, positioned(LayoutParams.MATCH_PARENT, 28, Gravity.CENTER, y = -45))
		addView(
			overlay,
			LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
		)
		overlay.addView(close, positioned(32, 32, Gravity.TOP or Gravity.LEFT, x = 10, y = 10))
		overlay.addView(
			audio,
			positioned(105, 32, Gravity.TOP or Gravity.RIGHT, x = 10, y = 10),
		)
		overlay.addView(
			titleView,
			positioned(
				LayoutParams.MATCH_PARENT,
				32,
				Gravity.TOP,
				x = 55,
				y = 10,
			),
		)
		overlay.addView(toggle, positioned(54, 54, Gravity.CENTER))
		overlay.addView(back, positioned(46, 38, Gravity.CENTER, x = -76))
		overlay.addView(forward, positioned(46, 38, Gravity.CENTER, x = 76))

		val bottom = LinearLayout(context).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setPadding(dp(10), 0, dp(10), 0)
			background = GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM,
				intArrayOf(Color.TRANSPARENT, 0xB8000000.toInt()),
			)
		}
		bottom.addView(time, LinearLayout.LayoutParams(dp(92), LinearLayout.LayoutParams.MATCH_PARENT))
		bottom.addView(
			timeline,
			LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
		)
		bottom.addView(rate, LinearLayout.LayoutParams(dp(48), dp(28)))
		bottom.addView(fullscreen, LinearLayout.LayoutParams(dp(34), dp(28)))
		overlay.addView(bottom, positioned(LayoutParams.MATCH_PARENT, 44, Gravity.BOTTOM))

		timeline.contentDescription = "播放进度"
		timeline.setOnSeekBarChangeListener(
			object : SeekBar.OnSeekBarChangeListener {
				override fun onStartTrackingTouch(bar: SeekBar) {
					editing = true
					interact()
				}

				override fun onProgressChanged(
					view: SeekBar,
					progress: Int,
					fromUser: Boolean,
				) {
					// Only user drags rewrite the label here, giving a live preview of the target
					// time; programmatic progress from `update` already sets the label itself.
					if (fromUser) time.text =
						"${clock(length * progress / view.max)} / ${clock(length)}"
				}

				override fun onStopTrackingTouch(bar: SeekBar) {
					editing = false
					// The progress is turned back into seconds, e.g. length 120 with progress 2500
					// of max 10000 seeks to 30.0.
					seek(length * bar.progress / bar.max)
					interact()
				}
			},
		)
	}

	val isSeeking: Boolean
		get() = editing

	val showing: Boolean
		get() = overlay.visibility == View.VISIBLE

	fun show(visible: Boolean) {
		// In audio mode the artwork is showing, so the overlay stays visible even when asked to
		// hide.
		overlay.visibility =
			if (visible || audioArt.visibility == View.VISIBLE) View.VISIBLE else View.GONE
	}

	fun configure(
		title: String,
		isAudio: Boolean,
		full: Boolean,
		speed: Float,
		artwork: ByteArray?,
	) {
		audioArt.visibility = if (isAudio) View.VISIBLE else View.GONE
		audioNote.visibility = audioArt.visibility
		// The comparison is by reference, so a new array with the same bytes is still decoded
		// again; null clears the image.
		if (artwork !== lastArt) {
			lastArt = artwork
			audioArt.setImageBitmap(
				artwork?.let { BitmapFactory.decodeByteArray(it, 0, it.size) },
			)
		}
		titleView.text = title
		titleView.isVisible = full
		audio.isVisible = !full
		audio.text = if (isAudio) "▷  切回视频" else "♫  切换至音频"
		audio.contentDescription = if (isAudio) "切回视频" else "切换至音频"
		close.rotation = if (full) 90f else 0f
		close.contentDescription = if (full) "退出全屏" else "收起课程"
		fullscreen.contentDescription = if (full) "退出全屏" else "全屏"
		fullscreen.isVisible = !isAudio
		// Whole speeds drop their decimal, e.g. 1.0f becomes "1×" while 1.5f stays "1.5×".
		rate.text = "${speed.toString().removeSuffix(".0")}×"
		rate.isVisible = full
		// The skip buttons appear in full screen or audio mode, and `forward` always mirrors
		// `back`.
		back.isVisible = full || isAudio
		forward.isVisible = back.isVisible
	}

	fun setPlaying(playing: Boolean) {
		toggle.text = if (playing) "Ⅱ" else "▶"
		toggle.contentDescription = if (playing) "暂停" else "播放"
	}

	fun update(
		position: Double,
		duration: Double,
		chapters: List<Double>,
	) {
		length = duration
		// Chapters are stored as fractions of the track, keeping only times strictly inside it,
		// e.g. 60 of 120 becomes 0.5; 0 and the end are dropped, and with no duration there are no
		// markers.
		timeline.chapters =
			if (duration > 0)
				chapters
					.filter { it > 0 && it < duration }
					.map { (it / duration).toFloat() }
			else
				emptyList()
		// Skipped while dragging so the thumb and preview label are not snapped back to the
		// playing position.
		if (!editing) {
			// For example, position 30 of 120 gives 2500 on a max of 10000; the clamp keeps a
			// position past the end or below zero on the bar.
			timeline.progress = if (duration > 0)
				(position / duration * timeline.max).toInt().coerceIn(0, timeline.max)
			else
				0
			time.text = "${clock(position)} / ${clock(duration)}"
		}
	}

	/**
	 * Converts dp to pixels with rounding, e.g. 10 at density 2.75 gives 28.
	 */
	private fun dp(value: Int): Int =
		(value * resources.displayMetrics.density).roundToInt()

	private fun positioned(
		width: Int,
		height: Int,
		gravity: Int,
		x: Int = 0,
		y: Int = 0,
	): LayoutParams =
		LayoutParams(if (width >= 0) dp(width) else width, dp(height), gravity).apply {
			// Horizontally centred views are shifted by x; others are inset by x on both sides.
			if ((gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
				leftMargin = dp(x)
				rightMargin = 0
			} else {
				leftMargin = dp(x)
				rightMargin = dp(x)
			}
			topMargin = dp(y)
		}

	private fun label(copy: String): TextView = TextView(context).apply {
		text = copy
		textSize = 12f
		gravity = Gravity.CENTER
		setTextColor(Color.WHITE)
	}

	private fun button(
		copy: String,
		description: String,
		onClick: () -> Unit,
	): TextView = label(copy).apply {
		contentDescription = description
		isFocusable = true
		background = controlBackground()
		setOnClickListener { onClick() }
	}

	private fun controlBackground() =
		GradientDrawable().apply {
			setColor(0x99000000.toInt())
			cornerRadius = dp(32).toFloat()
		}

	private fun clock(seconds: Double): String {
		// Fractions are truncated and negatives shown as zero, e.g. 125.7 gives "2:05"; minutes
		// are not split into hours, so 3725 gives "62:05".
		val total = seconds.toInt().coerceAtLeast(0)
		return "%d:%02d".format(total / 60, total % 60)
	}

	/**
	 * Draws a V-shaped chevron 14 dp wide and 7 dp tall around the origin; `configure` rotates the
	 * whole button for full screen.
	 */
	private class ChevronButton(context: Context) : ImageButton(context) {
		private val density = resources.displayMetrics.density
		private val path = Path().apply {
			moveTo(-7f * density, -3.5f * density)
			lineTo(0f, 3.5f * density)
			lineTo(7f * density, -3.5f * density)
		}
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.WHITE
			style = Paint.Style.STROKE
			strokeWidth = 2.2f * density
			strokeCap = Paint.Cap.ROUND
			strokeJoin = Paint.Join.ROUND
		}

		override fun onDraw(canvas: Canvas) {
			super.onDraw(canvas)
			canvas.save()
			// The path is built around (0, 0), so moving the origin to the centre centres it at
			// any button size.
			canvas.translate(width / 2f, height / 2f)
			canvas.drawPath(path, paint)
			canvas.restore()
		}
	}

	private class ChapterSeekBar(context: Context) : SeekBar(context) {
		var chapters: List<Float> = emptyList()
			set(markers) {
				// Equal lists skip the redraw, which matters because `update` assigns a freshly
				// built list on every call.
				if (field == markers) return
				field = markers
				invalidate()
			}
		private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.BLACK
			strokeWidth = 2f * resources.displayMetrics.density
		}

		init {
			// A fine scale lets `update` and the seek listener map seconds to progress with
			// sub-second steps on long tracks.
			max = 10_000
			progressTintList = ColorStateList.valueOf(Color.rgb(244, 219, 170))
			thumbTintList = progressTintList
		}

		override fun onDraw(canvas: Canvas) {
			super.onDraw(canvas)
			val center = height / 2f
			chapters.forEach { marker ->
				val x = paddingLeft + (width - paddingLeft - paddingRight) * marker
				// The tick reaches 3 raw pixels above and below the centre; unlike the stroke
				// width, it is not scaled by density.
				canvas.drawLine(x, center - 3f, x, center + 3f, paint)
			}
		}
	}
}
