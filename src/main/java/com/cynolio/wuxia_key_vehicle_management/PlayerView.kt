/*
 * Embeds an RTSP video player in a Flutter platform view, with play or pause, mute, fullscreen and
 * a seek bar for recorded playback. The constructor reads the creation parameters, sets up a
 * PlayerOptions.Builder, attaches a listener whose callbacks update the controls on the main
 * thread, and starts the player on a background thread. The TextureView's surface reaches the
 * player only once Android reports it available. Double taps on the video and the fullscreen
 * button move the inflated layout between its original parent and the root view. Releasing the
 * seek bar does not seek locally; it asks the Dart side over a method channel to reload playback
 * at the chosen second.
 */
package com.cynolio.wuxia_key_vehicle_management

import android.content.Context
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.talvanor.player.HatPlayer
import com.talvanor.player.PlayerOptions
import com.talvanor.player.constants.StreamType
import com.talvanor.player.interfaces.IPlayerListener

import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The id is used twice: to fetch the player from HkPlayerInstance and to store the builder with
 * HKPlayerBuildInstance.setInstance.
 */
class PlayerView(context: Context?, id: Int, creationParams: Map<String?, Any?>?) :
    PlatformView, TextureView.SurfaceTextureListener, View.OnClickListener {
    private val player: HatPlayer
    private val view: View
    private val backgroundView: View
    private lateinit var textureView: TextureView
    private val bottomControlView: ConstraintLayout
    private val playButton: ImageButton
    private val muteButton: ImageButton
    private val fullscreenButton: ImageButton
    private val seekBar: SeekBar
    private val currentLabel: TextView
    private val totalLabel: TextView
    private val coverImageView: ImageView
    /**
     * Starts true and is then taken from creationParams; the player always receives its negation
     * through playSound.
     */
    private var isMute: Boolean = true
    /**
     * Fallback right margin, replaced by the mute_right dimension in pixels when resources exist;
     * applied to the mute button only in fullscreen live view.
     */
    private var muteRightDimens = 66.0
    /**
     * Stays false until onPlaySuccess sets it; playAction flips it from then on.
     */
    private var isPlay = false
    private var isFullScreen = false
    private val builder: PlayerOptions.Builder
    private var isPlayBack: Boolean = false
    /**
     * A null totalSeconds hides the seek bar and both time labels.
     */
    private var totalSeconds: Int? = null
    /**
     * Offset in seconds that the player's playedTime is added to, read from the "currentSeconds"
     * creation parameter.
     */
    private var originSeconds: Int? = null
    private var currentSeconds: Int? = null
    /**
     * Only echoed back to Dart as "index" when the seek bar is released.
     */
    private var videoIndex: Int? = null

    //双击记录的时间
    private var lastClickTime = 0L

    //双击间隔时间
    private var DOUBLE_CLICK_INTERVAL = 500

    private val VIDEOCHANNEL = "com.cynolio.keyvehicle.manage.hkVideo"
    private val ENGINE_ID = "flutter_engine_id"

    /**
     * These three are captured on the first fullscreen toggle, so the view can later return to the
     * same parent with the same layout params.
     */
    private var parent: ViewGroup? = null
    private var layoutParams: ViewGroup.LayoutParams? = null
    private var rootLayout: ViewGroup? = null
    /**
     * Stays null when no engine is cached under ENGINE_ID; seek bar releases then send nothing.
     */
    private var playerChannel: MethodChannel? = null

    init {
        player = HkPlayerInstance.getInstance(id)
        initPlayerChannel()
        builder = PlayerOptions.Builder()

        builder.setStreamType(StreamType.RTSP)
        builder.setSyncGroup(true)
        // Playback is set again from isPlayBack before build(), so this true does not survive.
        builder.setPlayback(true)

        if (context != null) {
            val resources =
                context.resources
            if (resources != null) {
                // getDimension returns pixels, which later become the mute button's integer
                // marginEnd.
                muteRightDimens = resources.getDimension(R.dimen.mute_right).toDouble()
            }
        }

        backgroundView = View(context)
        val inflater = LayoutInflater.from(context)
        // Inflated without a parent, so its layout params come from whatever container the host
        // adds it to.
        view = inflater.inflate(R.layout.play_view, null)


        // 初始化视图
        bottomControlView = view.findViewById(R.id.bottomControlView)
        playButton = view.findViewById(R.id.playButton)
        muteButton = view.findViewById(R.id.muteButton)
        fullscreenButton = view.findViewById(R.id.fullscreenButton)
        seekBar = view.findViewById(R.id.seekBar)
        currentLabel = view.findViewById(R.id.currentLabel)
        totalLabel = view.findViewById(R.id.totalLabel)
        coverImageView = view.findViewById(R.id.coverImageView)

        playButton.setOnClickListener { playAction() }
        muteButton.setOnClickListener { muteAction() }
        fullscreenButton.setOnClickListener { toggleFullScreen() }

        // Each value is cast directly, so a parameter of another type throws instead of falling
        // back; missing keys give null or the stated default.
        val url = creationParams?.get("url") as String?
        isPlayBack = creationParams?.get("isPlayBack") as Boolean? ?: false
        totalSeconds = creationParams?.get("totalSeconds") as Int?
        originSeconds = creationParams?.get("currentSeconds") as Int?
        videoIndex = creationParams?.get("videoIndex") as Int?
        isMute = creationParams?.get("isMute") as Boolean? ?: true

        muteButton.setImageResource(if (isMute) R.drawable.video_mute else R.drawable.video_sound)

        // With totalSeconds 300 and currentSeconds 45, the labels read "05:00" and "00:45" and the
        // bar is at 45 of 300.
        if (totalSeconds != null) {
            totalLabel.text = convertSeconds(totalSeconds)
            currentLabel.text = convertSeconds(originSeconds)
            seekBar.max = totalSeconds ?: 0
            seekBar.progress = originSeconds ?: 0
        } else {
            seekBar.visibility = View.INVISIBLE
            totalLabel.visibility = View.INVISIBLE
            currentLabel.visibility = View.INVISIBLE
        }

        // Live view hides play and fullscreen and pulls the mute button to a 10 px end margin;
        // fullscreen toggling restores them.
        if (!isPlayBack) {
            playButton.visibility = View.INVISIBLE
            fullscreenButton.visibility = View.INVISIBLE
            val layoutParams = muteButton.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.marginEnd = 10
            muteButton.layoutParams = layoutParams
        }

        builder.setUrl(url)
        builder.setPlayback(isPlayBack)
        HKPlayerBuildInstance.setInstance(id, builder)

        // The listener is set after setInstance but on the same builder object, and before build()
        // is called below.
        builder.setPlayerListener(object : IPlayerListener {
            override fun onPlayFail(errorCode: Int, msg: String?) {
                // Only the player is stopped; the cover image stays up and isPlay stays false.
                this@PlayerView.player.stopPlay()
                Log.d("debugLog", "==================onPlayFail:${errorCode}====${msg}===============");
            }
            override fun onNpcOpenSuccess() {
                Log.d("debugLog", "=================onNpcOpenSuccess================")
            }
            override fun onPlaySuccess() {
                Log.d("debugLog", "=================onPlaySuccess================")
                // Views may only be touched on the main thread, so the UI change is posted to the
                // main looper.
                Handler(Looper.getMainLooper()).post {
                    this@PlayerView.coverImageView.visibility = View.INVISIBLE;
                    this@PlayerView.isPlay = true;

                    this@PlayerView.playButton.setImageResource(R.drawable.video_stop)
                }
            }
            override fun onPauseSuccess() {
                Log.d("debugLog", "=================onPauseSuccess================")
            }

            override fun onResumeSuccess() {
                Log.d("debugLog", "=================onResumeSuccess================")
            }

            override fun onStopSuccess() {
                Log.d("debugLog", "=================onStopSuccess================")
            }

            override fun onDisplay(vesType: Int, playedTime: Int, totalTime: Int) {
                Log.d("debugLog", "==================onDisplay:${vesType}====${playedTime}====${totalTime}===========");
                Handler(Looper.getMainLooper()).post {
                    // The shown position is originSeconds plus playedTime. For example, an origin of
                    // 90 and playedTime of 15 give 105, which shows as "01:45".
                    this@PlayerView.currentSeconds = playedTime + (this@PlayerView.originSeconds ?: 0)
                    this@PlayerView.currentLabel.text = this@PlayerView.convertSeconds(this@PlayerView.currentSeconds)
                    this@PlayerView.seekBar.progress = this@PlayerView.currentSeconds ?: 0
                }
            }

            override fun onPlayEnd() {
                Log.d("debugLog", "=================onPlayEnd================")
            }
        })

        Log.d("debugLog", "==================onPlay===============");
        // build() runs here, while the TextureView has no surface yet; the surface is supplied
        // later in onSurfaceTextureAvailable.
        Thread { player.startPlay(builder.build()) }.start()

        seekBar.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                //移动时触发
                Log.d("debugLog", "=================onProgressChanged================")
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                //刚按下时触发
                Log.d("debugLog", "=================onStartTrackingTouch================")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                //松开时触发
                Log.d("debugLog", "=================onStopTrackingTouch:${seekBar?.progress}================")
                // The player is not asked to seek; the released position is sent to Dart as
                // currentDuration, along with the index and mute state.
                this@PlayerView.currentSeconds = seekBar?.progress ?: 0
                if (playerChannel != null) {
                    playerChannel!!.invokeMethod("reloadPlaybackVideo", mapOf("index" to videoIndex, "isMute" to isMute, "currentDuration" to currentSeconds))
                };
            }
        })

        Log.d("debugLog", "==================url:${url}id:${id}===========");

        if (context != null) {
            // textureView is lateinit and assigned only here, so with a null context it stays
            // unset and no surface callbacks are registered.
            textureView = view.findViewById(R.id.textureView);
            textureView.surfaceTextureListener = this;
            backgroundView.setBackgroundColor(Color.BLACK);
            textureView.setOnClickListener(this);
        }
    }

    override fun getView(): View {
        return view
    }

    override fun dispose() {
        Log.d("debugLog", "==================stop===========");
    }

    /**
     * Two clicks within the interval toggle fullscreen. Taps at 1000 and 1300 ms differ by 300, so
     * they toggle and lastClickTime resets to 0; a tap at 1600 then counts as a first tap.
     */
    override fun onClick(v: View?) {
        Log.d("debugLog", "==================${isFullScreen}===========");
        val clickTime = System.currentTimeMillis()
        Log.d("debugLog", "==================lastClickTime:${lastClickTime}======${clickTime - lastClickTime}===========");
        if (clickTime - lastClickTime <= DOUBLE_CLICK_INTERVAL) {
            toggleFullScreen()
            lastClickTime = 0L
        } else {
            lastClickTime = clickTime
        }
    }

    /**
     * Takes the view out of its parent and puts it on the root view, or back again, and swaps the
     * controls and the button icon to match.
     */
    private fun toggleFullScreen() {
        if (rootLayout == null) {
            rootLayout = view.rootView as ViewGroup?
        }

        if (parent == null) {
            parent = view.parent as ViewGroup?;
        }

        if (layoutParams == null) {
            layoutParams = view.layoutParams
        }


        isFullScreen = !isFullScreen
        if (isFullScreen) {
            parent?.removeView(view)

            // Full root width at a 16:9 height; a 1080 px wide root gives 1080 * 9 / 16 = 607 px
            // after integer division.
            val param = FrameLayout.LayoutParams(rootLayout?.width ?: 0, (rootLayout?.width ?: 0) * 9 / 16)
            param.gravity = Gravity.CENTER

            // The black background view is added before the video, so the video sits on top of it.
            rootLayout?.addView(backgroundView, ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT))
            rootLayout?.addView(view, param)
            // In fullscreen, live view also shows play and fullscreen, and the mute margin widens
            // to muteRightDimens.
            if (!isPlayBack) {
                playButton.visibility = View.VISIBLE
                fullscreenButton.visibility = View.VISIBLE

                val layoutParams = muteButton.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.marginEnd = muteRightDimens.toInt()
                muteButton.layoutParams = layoutParams
            }
        } else {
            rootLayout?.removeView(view)
            rootLayout?.removeView(backgroundView)

            // Reattached with the layout params saved on the first toggle, restoring its embedded
            // size.
            parent?.addView(view, layoutParams)
            if (!isPlayBack) {
                playButton.visibility = View.INVISIBLE
                fullscreenButton.visibility = View.INVISIBLE
                val layoutParams = muteButton.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.marginEnd = 10
                muteButton.layoutParams = layoutParams
            }
        }

        val drawableResId = if (isFullScreen) R.drawable.video_exist_fullscreen else R.drawable.video_fullscreen
        fullscreenButton.setImageResource(drawableResId)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d("debugLog", "==================onSurfaceTextureAvailable${surface}=====${width}=====${height}====${isFullScreen}===========");
        // The surface is set on the player, also stored on the builder, and the current mute state
        // is re-applied once drawing can start.
        Handler(Looper.getMainLooper()).post {
            player.setSurfaceTexture(textureView.surfaceTexture);

            player.setSurfaceTexture(surface);
            builder.setSurfaceTexture(textureView.surfaceTexture);

            player.playSound(!isMute);
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        Log.d("debugLog", "==================onSurfaceTextureSizeChanged===========");
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        Log.d("debugLog", "==================onSurfaceTextureDestroyed===========");
        // The player stops drawing to the surface, and returning true lets the TextureView release
        // it. onSurfaceTextureAvailable gives the player the next one.
        player.setSurfaceTexture(null)
        return true;
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        Log.d("debugLog", "==================onSurfaceTextureUpdated===========");
    }

    /**
     * isPlay flips first, then decides the call: true resumes, false pauses; the icon shows stop
     * while playing.
     */
    private fun playAction() {
        isPlay = !isPlay

        if (isPlay) {
            player.resumePlay()
        } else {
            player.pausePlay()
        }

        playButton.setImageResource(if (isPlay) R.drawable.video_stop else R.drawable.video_play)
    }

    /**
     * Each tap flips isMute and passes its negation to playSound, so muted means playSound(false).
     */
    private fun muteAction() {
        isMute = !isMute
        player.playSound(!isMute);
        muteButton.setImageResource(if (isMute) R.drawable.video_mute else R.drawable.video_sound)
    }

    /**
     * Null gives "". Minutes are never wrapped into hours: 125 gives "02:05", 3725 gives "62:05".
     */
    private fun convertSeconds(totalSeconds: Int?): String {
        if (totalSeconds == null) {
            return ""
        } else {
            val seconds: Int = totalSeconds % 60
            val minutes: Int = totalSeconds / 60
            val minuteStr: String = if (minutes < 10) "0" else ""
            val secondStr: String = if (seconds < 10) "0" else ""
            return "${minuteStr}${minutes}:${secondStr}${seconds}"
        }
    }

    private fun initPlayerChannel() {
        // Without a cached engine the method returns at once and playerChannel stays null.
        val flutterEngine = FlutterEngineCache.getInstance().get(ENGINE_ID) ?: return

        // The null check keeps one channel per view even if this is called again.
        if (playerChannel == null) {
            playerChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, VIDEOCHANNEL)
        }
    }
}
