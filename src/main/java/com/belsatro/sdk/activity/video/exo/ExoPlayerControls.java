package com.belsatro.sdk.activity.video.exo;

import com.belsatro.sdk.R.drawable;
import com.belsatro.sdk.R.id;
import com.belsatro.sdk.R.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;

import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;

/**
 * Media controls bar custom view.
 * Contains jump back/forward buttons, a play/pause button, a seek bar and a full screen button.
 */
public class ExoPlayerControls extends BelsatroLifecycleFrameLayout {
    /**
     * Fade duration in milliseconds; a new value applies from the next animated change.
     */
    private long controlsAnimationLength = 400L;
    /**
     * Delay in milliseconds between the controls becoming fully visible and the auto-hide firing.
     */
    private long controlsFadeDelay = 800L;

    private boolean fadeToggleEnabled = true;
    private boolean automaticFadeEnabled = true;
    private boolean started = false;
    private boolean playing = false;
    private boolean videoEnded = false;
    /**
     * Starts true, and initLayout forces the container to match this value without animating.
     */
    private boolean controlsVisible = true;
    private boolean seeking = false;
    private ViewGroup controlsContainer;
    private ExoPlayerJumpView jumpBackButton;
    private ExoPlayerJumpView jumpForwardButton;
    private SeekBar seekBar;
    private ImageButton playPauseButton;
    private ImageButton fullScreenButton;

    public interface OnSeekListener {
        void onSeekProgress(int timeSeconds);
    }
    private OnSeekListener seekListener;

    public ExoPlayerControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /////////////////
    // Init
    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(layout.exo_player_controls, this, true);
        controlsContainer = findViewById(id.controls_container);
        jumpBackButton = findViewById(id.jump_back_button);
        jumpForwardButton = findViewById(id.jump_forward_button);
        seekBar = findViewById(id.seek_bar);
        playPauseButton = findViewById(id.play_pause_button);
        fullScreenButton = findViewById(id.full_screen_button);

        //Setting the "background" of belsatro exo player control view to
        //trigger onTouch and onClick events.
        setFocusable(true);
        setClickable(true);

        // A tap on the empty area around the buttons goes here and toggles the controls.
        setOnClickListener(visibilityClickListener);

        //To make sure view is in correct visibility.
        setControlsVisible(controlsVisible, true);

        //Seek
        seekBar.setOnSeekBarChangeListener(seekBarListener);

        // Set jump directions
        jumpBackButton.setForward(false);
        jumpForwardButton.setForward(true);
    }

    /////////////////
    // Seek
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Start seek
            seeking = true;

            //Kill the auto-hide, we intend to keep the controls visible while holding the slider
            cancelAutoHide();
        }

        // Progress goes to the listener only when the drag ends. The bar's max and progress must
        // use the listener's unit, which its parameter names as seconds.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // End seek
            seeking = false;

            //Seek player, finally.
            if(seekListener != null)
              seekListener.onSeekProgress(seekBar.getProgress());

            //Remove any stray auto-hide tasks
            controlsContainer.removeCallbacks(hideControlsTask);

            //and post a new FRESH auto-hide-task if needed
            if(shouldAutoHide())
                controlsContainer.postDelayed(hideControlsTask, controlsFadeDelay);
        }
    };

    /**
     * A pending hide task is removed only when auto-hide no longer applies. Otherwise it is left
     * to fire on schedule.
     */
    private void cancelAutoHide() {
        //No autoFade - so we might need to kill the task
        if(!shouldAutoHide())
            controlsContainer.removeCallbacks(hideControlsTask);
    }

    /////////////////
    // Visibility
    private final Runnable hideControlsTask = () -> hideControlsWithoutDelay();

    private final View.OnClickListener visibilityClickListener = v -> onControlsClick(v);

    private void hideControlsWithoutDelay(){
        setControlsVisible(false, false);
    }

    /**
     * Tapping toggles the controls only during active playback. Before start or after the end, a
     * tap always forces them visible.
     */
    private void onControlsClick(final View v) {
        if(!fadeToggleEnabled)
            return;

        //And here we either toggle the fade to/from visible/invisible
        if(started && !videoEnded) {
            setControlsVisible(!controlsVisible, false);
        } else {
            setControlsVisible(true, true);
        }
    }

    /**
     * A hide task is posted only when every one of these holds. Any state change that can turn one
     * of them false must call cancelAutoHide.
     */
    private boolean shouldAutoHide()
    {
        return
            //When automatic fade is enabled
            automaticFadeEnabled
                //and the playback has started
                &&  this.started
                //and the video is playing
                &&  this.playing
                //and the video has not ended
                &&  !this.videoEnded
                //and the media is not being seeked
                &&  !this.seeking;
    }

    /**
     * Asking for the current state without force only re-checks auto-hide. force skips the fade
     * and applies alpha and visibility at once.
     */
    public void setControlsVisible(final boolean visible, boolean force) {
        if(controlsVisible == visible && !force) {
            cancelAutoHide();
            return;
        }

        controlsVisible = visible;

        //We might or might not perform a task to hide the controls.
        //Remove it to avoid interfering with this behaviour..
        controlsContainer.removeCallbacks(hideControlsTask);
        // Stops a fade still in progress so it doesn't race the new target.
        controlsContainer.animate().cancel();

        if(force) {
            // Alpha is set too, so a later animated change starts from the matching end value.
            controlsContainer.setAlpha(visible ? 1.0f : 0.0f);
            controlsContainer.setVisibility(visible ? VISIBLE : GONE);

            //post clean auto-hide if needed
            if(visible && shouldAutoHide()){
                controlsContainer.removeCallbacks(hideControlsTask);
                controlsContainer.postDelayed(hideControlsTask, controlsFadeDelay);
            }
            return;
        }

        //Early define callback for fade complete
        ViewPropertyAnimatorListener fadeListener = new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationCancel(final View view) {
            }

            @Override
            public void onAnimationEnd(final View view) {
                // GONE is applied only after the fade-out ends; setting it earlier would cut the
                // fade short.
                if(!visible) {
                    //Properly hide the view at end
                    view.setVisibility(GONE);
                }else{
                    // The hide timer starts only once the fade-in has finished, so the delay
                    // counts from full visibility.
                    if(shouldAutoHide()) {
                        controlsContainer.removeCallbacks(hideControlsTask);
                        controlsContainer.postDelayed(hideControlsTask, controlsFadeDelay);
                    }
                }
            }

            @Override
            public void onAnimationStart(final View view) {
                // The view becomes VISIBLE as the fade-in starts, so the rising alpha can be seen.
                if(visible) {
                    view.setVisibility(VISIBLE);
                }
            }
        };

        //Set the visibility or animate to fade out
        ViewCompat.animate(controlsContainer)
                .setDuration(controlsAnimationLength)
                .alpha(visible ? 1.0f : 0.0f)
                .setListener(fadeListener)
                .start();
    }


    public ExoPlayerJumpView getJumpBackButton() {
        return jumpBackButton;
    }

    public ExoPlayerJumpView getJumpForwardButton() {
        return jumpForwardButton;
    }

    /**
     * Always returns false, so children still receive every touch. This hook only restarts the
     * hide timer on each new touch.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {

        //Touch action down signifies the user interacting with the controls,
        //so restart the auto-hide timer.
        if(ev.getAction()== MotionEvent.ACTION_DOWN)
        {
            //Remove any pending auto-hide task
            controlsContainer.removeCallbacks(hideControlsTask);

            //re-post the clean auto-hide if needed.
            if(controlsVisible && shouldAutoHide()) {
                controlsContainer.postDelayed(hideControlsTask, controlsFadeDelay);
            }
        }

        return false;
    }

    /////////////////
    // Public setters

    public void setAutomaticFadeEnabled(boolean enable) {
        // Disabling drops any pending hide. Enabling schedules nothing until the next playback or
        // touch event.
        automaticFadeEnabled = enable;
        cancelAutoHide();
    }

    /**
     * Takes effect on the next animated visibility change.
     */
    public void setControlsAnimationLength(long ms) {
        controlsAnimationLength = ms;
    }

    /**
     * Takes effect the next time a hide task is posted.
     */
    public void setControlsFadeDelay(long ms) {
        controlsFadeDelay = ms;
    }

    public void setFadeToggleEnabled(boolean enable) {
        fadeToggleEnabled = enable;
        cancelAutoHide();
    }

    public void setFullScreenToggleEnabled(boolean enabled) {
        fullScreenButton.setVisibility(enabled ? VISIBLE : GONE);
    }

    /**
     * Playing implies started and not ended, so those flags are updated first and shouldAutoHide
     * sees them.
     */
    public void setIsPlaying(boolean isPlaying) {
        playing = isPlaying;

        //Playing means the video has started and has not ended
        if(playing) {
            setStarted(true);
            videoEnded = false;
        }

        // While ended, the ended icon is kept even if the playing flag changes.
        if(!videoEnded)
            playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

        //Remove any pending auto-hide task
        controlsContainer.removeCallbacks(hideControlsTask);

        //restart schedule for hide
        if(shouldAutoHide())
            controlsContainer.postDelayed(hideControlsTask, controlsFadeDelay);
    }

    /**
     * The ended state forces the controls visible, and shouldAutoHide is false while it lasts.
     */
    public void setIsVideoEnded(boolean videoEnded) {
        this.videoEnded = videoEnded;

        if(videoEnded) {
            // The ended icon replaces play/pause. Clearing the flag restores the icon through
            // setIsPlaying.
            this.playPauseButton.setImageResource(drawable.ic_video_ended);
            setControlsVisible(true, true);
        } else {
            //Restore the icon
            setIsPlaying(playing);
        }

        cancelAutoHide();
    }

    public void setOnFullScreenClick(View.OnClickListener listener) {
        fullScreenButton.setOnClickListener(listener);
    }

    public void setOnPlayPauseClick(View.OnClickListener listener) {
        playPauseButton.setOnClickListener(listener);
    }

    public void setOnSeekListener(OnSeekListener listener) {
        seekListener = listener;
    }

    public void setPlayButtonVisibility(boolean visible) {
        playPauseButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSeekBarMax(int max) {
        seekBar.setMax(max);
    }

    /**
     * Player progress updates are ignored while the user drags, so the thumb doesn't jump under
     * the finger.
     */
    public void setSeekBarProgress(int progress) {
        if(!seeking) {
            seekBar.setProgress(progress);
        }
    }

    //NOTE: This should be called after jump buttons have been initiated
    public void setStarted(boolean started) {
        // The jump buttons are shown whatever the value. The seek bar appears only once started.
        this.started = started;

        jumpBackButton.setVisibility(VISIBLE);
        jumpForwardButton.setVisibility(VISIBLE);

        seekBar.setVisibility(started ? VISIBLE : GONE);

        //Re-check the auto-hide
        cancelAutoHide();
    }
}
