/*
 * Hosts a video preview that builds a composition from either a whole project or a single media
 * item and plays it in an embedded player view, with a read-only seek bar, time labels and a play
 * button. Loading waits for two conditions: the player surface reporting ready, and a source set
 * through setProject or setMedia. Whichever arrives last starts initPlayer. The player's first
 * progress callback with a positive duration ends loading, seeks to initialTime and notifies the
 * registered PlaybackCallback listeners, which then get time updates every 30 ms while playing and
 * a completion call. Asset edits go through CompositionBuilder and change the live timeline in
 * place.
 */
package com.weldavia.editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import app.builder.CompositionBuilder;

import com.feelmatic.trial.R;
import com.weldavia.archive.project.Asset;
import com.weldavia.archive.project.Filter;
import com.weldavia.archive.project.Logo;
import com.weldavia.archive.project.Lottie;
import com.weldavia.archive.project.Media;
import com.weldavia.archive.project.Overlay;
import com.weldavia.archive.project.Project;
import com.weldavia.archive.project.Speech;
import com.weldavia.archive.project.Subtitle;
import com.weldavia.mediacore.PlayerView;

import app.callbacks.PlaybackCallback;
import contract.EditorSurface;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import model.LabelItem;
import model.MediaClip;
import geometry.Dimension;
import composition.RemovableFragment;
import geometry.Vector2;
import model.TextElement;
import composition.AudioItem;
import app.model.EffectTarget;
import model.Composition;
import geometry.Unit;
import geometry.Units;
import timeline.TimelineClip;
import app.model.BaseEffect;
import composition.TimelineItem;

import app.effects.ModelHolder;
import render.VolumeEffect;

import app.log.Log2;

import app.video.FrameCallback;
import app.video.EffectSelector;
import app.video.CompletionListener;

import scheduler.UpdateTimer;

public class EditorPlayer extends FrameLayout implements EditorSurface {
	private static String TAG = "EditorPlayer";
	private static long UPDATE_INTERVAL = 30L;
	private StringBuilder timeBuilder = new StringBuilder();
	private EffectSelector player;
	private Handler handler;
	private ImageButton playButton;
	private ViewPropertyAnimator playButtonAnimator;
	private ProgressBar progressBar;
	private View toolbar;
	private TextView timeText;
	private TextView durationText;
	private SeekBar seekBar;
	private PlayerView playerView;
	/**
	 * Raw list of PlaybackCallback objects; addTimeListener keeps duplicates out, and each entry
	 * is cast back when notified.
	 */
	private List timeListeners;
	/**
	 * Position in milliseconds that onPlayerLoaded clamps and seeks to; set from the start time
	 * given to setProject or setMedia, by setInitialTime, and to the current position before
	 * addAsset and removeAssetFragment change the timeline.
	 */
	private long initialTime;
	private boolean interactive = true;
	private boolean playing;
	private long duration;
	private UpdateTimer timer;
	private boolean muted;
	/**
	 * Set once by the surface listener and never cleared here, so later source changes can start
	 * the player immediately.
	 */
	private boolean surfaceReady;
	/**
	 * True from setProject or setMedia until onPlayerLoaded receives a positive duration; while
	 * set, taps do not toggle playback and isReady returns false.
	 */
	private boolean pendingLoad;
	private Project project;
	private Media media;
	private Composition timeline;

	// == PUBLIC	

	public EditorPlayer(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public EditorPlayer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	private void initViews() {
		View root = LayoutInflater.from(getContext()).inflate(R.layout.view_editor_player, this, true);
		playerView = root.findViewById(R.id.video_view);
		playerView.getRootView().setBackgroundColor(Color.BLACK);
		progressBar = root.findViewById(R.id.progress);
		toolbar = root.findViewById(R.id.toolbar);
		seekBar = toolbar.findViewById(R.id.seekbar);
		// The seek bar only displays progress: the listener swallows every touch so it cannot be
		// dragged, and its position is driven by updateTimeDisplay.
		seekBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View __, MotionEvent _e) {
				return true; // consume events
			}
		});
		timeText = toolbar.findViewById(R.id.time);
		durationText = toolbar.findViewById(R.id.duration);
		playButton = root.findViewById(R.id.button_play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) { togglePlayback(); }
		});
		playButton.setVisibility(View.INVISIBLE);
		playButtonAnimator = playButton.animate();
		handler = new Handler();
		// Surface readiness is half of the condition in maybeInitPlayer; a source set before the
		// surface exists is started from here.
		playerView.setSurfaceTextureListener(new PlayerView.SurfaceReadyListener() {
			@Override
			public void onReady() {
				surfaceReady = true;
				maybeInitPlayer();
			}
		});
		playerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _v) {
				if(interactive) {
					playButton.playSoundEffect(SoundEffectConstants.CLICK);
					togglePlayback();
				}
			}
		});
		timeListeners = new ArrayList();
		// Every 30 ms the timer reads the player position and refreshes the labels and seek bar;
		// listeners receive the time only while playing is true.
		timer = new UpdateTimer(handler, UPDATE_INTERVAL, new Runnable() {
			public void run() {
				long time = player.getPositionMs();
				updateTimeDisplay(time);
				if(playing) {
					Iterator iterator = timeListeners.iterator();
					for(; iterator.hasNext(); ) {
						PlaybackCallback listener = (PlaybackCallback) iterator.next();
						listener.onTimeChanged(time);
					}
				}
			}
		});
	}

	/**
	 * Does nothing before the player and timeline exist. Saves the current position into
	 * initialTime, then adds the asset to the live timeline by its type code; only codes 3, 4, 5
	 * and 9 are accepted and any other throws.
	 */
	public void addAsset(Asset asset) {
		if(player == null || timeline == null) {
			return;
		}
		initialTime = player.getPositionMs();
		switch(asset.getType()) {
			case 3: { // filter
				CompositionBuilder.addFilter(timeline, (Filter) asset);
				break;
			}
			case 4: { // speech
				CompositionBuilder.addSpeech(timeline, getContext(), (Speech) asset);
				break;
			}
			case 5: { // subtitle
				CompositionBuilder.addSubtitle(timeline, (Subtitle) asset, getContext());
				break;
			}
			case 9: { // Lottie
				CompositionBuilder.addLottie(timeline, (Lottie) asset, getContext());
				break;
			}
			default:
				throw new RuntimeException("addAsset not allowed for asset type " + asset.getType());
		}
	}

	/**
	 * A listener that is already registered is ignored, so each listener is notified once per
	 * event.
	 */
	public void addTimeListener(PlaybackCallback listener) {
		if(!timeListeners.contains(listener)) {
			timeListeners.add(listener);
		}
	}

	public long getCurrentTime() {
		return player != null ? player.getPositionMs() : 0L;
	}

	@Override
	public BaseEffect findEffect(Asset asset) {
		return CompositionBuilder.findGadget(timeline, asset);
	}

	@Override
	public ModelHolder getAssetView(Asset asset) {
		BaseEffect effect = findEffect(asset);
		// Wraps the timeline effect found for the asset in a holder from the player, or returns
		// null when the asset has no effect in the timeline.
		return effect != null ? player.createEffect(effect) : null;
	}

	@Override
	public BaseEffect pickEffect(int x, int y) {
		if(player != null) {
			// Hit-tests the rendered effects at the given view coordinates; returns the model of
			// the holder found, or null when there is no player or no hit.
			ModelHolder holder = player.createEffectAt(x, y);
			if(holder != null) {
				return holder.getModel();
			}
		}
		return null;
	}

	@Override
	public Point toCanvasPoint(int x, int y) {
		// Converts view pixel coordinates against the player view's current canvas size; the int
		// casts truncate the result to whole pixels.
		Size canvas = playerView.getCanvasSize();
		Dimension coord = Units.convertPoint(Unit.PX,
				new Dimension(x, y),
				new Vector2(canvas.getWidth(), canvas.getHeight()));
		return new Point((int) coord.x, (int) coord.y);
	}

	@Override
	public void applyAssetMute(Asset asset, boolean mute, int volume) {
		if(timeline != null && asset != null) {
			BaseEffect effect = CompositionBuilder.findGadget(timeline, asset);
			if(effect != null) {
				ModelHolder holder = player.createEffect(effect);
				// Only holders that are VolumeEffect instances are affected; the volume argument
				// is applied only in the mute branch.
				if(holder instanceof VolumeEffect) {
					((VolumeEffect)holder).setMuted(mute);
					if(mute) {
						((VolumeEffect)holder).setVolume(volume);
					}
				}
			}
		}
	}

	public boolean isLoading() {
		return pendingLoad;
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isReady() {
		// Ready means a player exists and its load has reported a duration.
		return player != null && !pendingLoad;
	}

	public void play() {
		if(player != null) {
			player.setPlaybackSpeed(muted ? 0f : 1f);
			player.startStream();
			timer.start();
			playing = true;
			// Starting playback hides the play button; onPlaybackComplete shows it again.
			playButton.setVisibility(View.INVISIBLE);
		}
	}

	public void pause() {
		if(player != null) {
			playing = false;
			player.pause();
			timer.stop();
		}
	}

	public void release() {
		releasePlayer();
	}

	public void removeAsset(Asset asset) {
		if(player == null || timeline == null) {
			return;
		}
		// Removal accepts more type codes than addAsset: 7 is removed like speech as an audio
		// overlay, and 5, 6 and 9 share removeGadget; any other code throws.
		switch(asset.getType()) {
			case 3: { // filter
				CompositionBuilder.removeVideoEffect(timeline, asset);
				break;
			}
			case 4:
			case 7: { // speech
				CompositionBuilder.removeAudioOverlay(timeline, asset);
				break;
			}
			case 5: { // subtitle
				CompositionBuilder.removeGadget(timeline, asset);
				break;
			}
			case 6: {
				CompositionBuilder.removeGadget(timeline, asset);
				break;
			}
			case 9: { // Lottie
				CompositionBuilder.removeGadget(timeline, asset);
				break;
			}
			default:
				throw new RuntimeException("removeAsset not allowed for asset type " + asset.getType());
		}

	}

	public void removeAssetFragment(Asset asset) {
		TimelineItem gadget = CompositionBuilder.findPipOverlay(timeline, asset);
		// Only timeline items implementing RemovableFragment are removed; the position is saved
		// into initialTime just before removal.
		if(gadget instanceof RemovableFragment) {
			initialTime = player.getPositionMs();
			((RemovableFragment) gadget).remove();
		}
	}

	public void removeTimeListener(PlaybackCallback listener) {
		timeListeners.remove(listener);
	}

	public void seekTo(long time) {
		if(player != null) {
			// Clearing playing makes the timer stop forwarding positions to listeners, and the
			// play button is hidden.
			playing = false;
			player.seekTo(time);
			timeText.setText(DateUtils.formatElapsedTime(timeBuilder, time / 1000));
			playButton.setVisibility(View.INVISIBLE);
			updateTimeDisplay(time);
		}
	}

	public void setInitialTime(long time) {
		this.initialTime = time;
	}

	@Override
	public void setInteractive(boolean interactive) {
		this.interactive = interactive;
		// Only hides the button; passing true again leaves it hidden until onPlayerLoaded or
		// onPlaybackComplete shows it.
		if(!interactive)
			playButton.setVisibility(View.GONE);
	}

	public void setMute(boolean mute) {
		muted = mute;
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void setTouchListener(View.OnTouchListener listener) {
		playerView.setOnTouchListener(listener);
	}

	public void setProject(Project project, long startTimeMillis) {
		this.pendingLoad = true;
		this.initialTime = startTimeMillis;
		Log2.debug(TAG, "setProject " + startTimeMillis);
		// The old player is released before the new source is stored, because releasePlayer clears
		// project, media and timeline; releasing afterwards would discard the project just set.
		if(player != null) {
			releasePlayer();
		}
		// Clearing media matters: maybeInitPlayer and initPlayer prefer media over project when
		// both are set.
		this.media = null;
		this.project = project;
		maybeInitPlayer();
	}

	public void setMedia(Media media, long startTimeMillis) {
		pendingLoad = true;
		initialTime = startTimeMillis;
		if(player != null) {
			releasePlayer();
		}
		this.project = null;
		this.media = media;
		maybeInitPlayer();
	}

	public void setLogo(Logo logo) {
		// Needs a loaded project timeline. Removes the gadget for the project's current logo
		// first, then adds the new one if it is not null, so passing null only removes.
		if(timeline != null && project != null) {
			Logo current = project.getLogo();
			if(current != null) {
				CompositionBuilder.removeGadget(timeline, current);
			}
			if(logo != null) {
				CompositionBuilder.addLogo(timeline, getContext(), logo, project);
			}
		}
	}

	public void updateAsset(Asset asset) {
		if(player == null || timeline == null)
			return;
		switch(asset.getType()) {
			case 3: { // filter
				updateFilter((Filter) asset);
				break;
			}
			case 4: // speech
			case 7:
				updateSpeech((Speech) asset);
				break;
			// Code 5 dispatches on the runtime class, so a Lottie carried under this code is
			// updated as a Lottie; an instance of neither class is skipped.
			case 5: {  // subtitle
				if(asset instanceof Subtitle) {
					updateSubtitle((Subtitle) asset);
				} else if(asset instanceof Lottie) {
					updateLottie((Lottie) asset);
				}
				break;
			}
			case 6: // overlay
				updateOverlay((Overlay) asset);
				break;
			case 9: // Lottie
				updateLottie((Lottie) asset);
				break;
			default:
				throw new RuntimeException("updateAsset not allowed for asset type " + asset.getType());
		}
	}

	/**
	 * Null or empty lists do nothing; each element is cast to Asset and passed to updateAsset,
	 * which throws on an unsupported type code and so stops the remaining updates.
	 */
	public void updateAssets(List assets) {
		if(assets != null && assets.size() > 0) {
			for(Object asset : assets) {
				updateAsset((Asset) asset);
			}
		}
	}

	public void updateFilter(Filter filter) {
		if(timeline != null) {
			TimelineClip priEffect = CompositionBuilder.findVideoEffect(timeline, filter);
			if(priEffect != null) {
				// A filter whose name still matches the timeline effect is updated in place; a
				// changed name means a different effect, so the old clip is removed and a fresh
				// one added.
				if(priEffect.getName().equals(filter.getName())) {
					CompositionBuilder.applyFilter(priEffect, filter);
				} else {
					priEffect.remove();
					CompositionBuilder.addFilter(timeline, filter);
				}
			} else {
				Log2.warn(TAG, "updateFilter not found");
			}
		}
	}

	private void updateLottie(Lottie lottie) {
		LabelItem gadget = (LabelItem) CompositionBuilder.findGadget(timeline, lottie);
		if(gadget != null) {
			// Same rule as updateFilter: a matching name updates the gadget, and a new name
			// replaces it.
			if(gadget.getName().equals(lottie.getName())) {
				CompositionBuilder.applyLottie(gadget, lottie);
			} else {
				gadget.remove();
				CompositionBuilder.addLottie(timeline, lottie, getContext());
			}
		} else {
			Log2.warn(TAG, "updateLottie not found");
		}

	}

	public void updateMedia(Media media) {
		if(timeline != null) {
			CompositionBuilder.updateMediaTransition(timeline, project, media);
		}
	}

	private void updateOverlay(Overlay overlay) {
		EffectTarget gadget = (EffectTarget) CompositionBuilder.findGadget(timeline, overlay);
		if(gadget != null) {
			CompositionBuilder.applyOverlayLayout(gadget, overlay);
			// After the overlay's layout changes, the project's layers are compacted through
			// closeLayersGap.
			CompositionBuilder.closeLayersGap(timeline, project);
		} else {
			Log2.warn(TAG, "updateOverlay not found");
		}
	}

	public void updateSpeech(Speech speech) {
		AudioItem gadget = CompositionBuilder.findAudioOverlay(timeline, speech);
		if(gadget != null) {
			CompositionBuilder.applyMediaTiming(gadget, speech);
		} else {
			Log2.warn(TAG, "updateSpeech not found");
		}
	}

	public void updateSubtitle(Subtitle subtitle) {
		TextElement gadget = (TextElement) CompositionBuilder.findGadget(timeline, subtitle);
		if(gadget != null) {
			CompositionBuilder.applySubtitleStyle(gadget, subtitle, getContext());
		} else {
			Log2.warn(TAG, "updateSubtitle not found");
		}
	}

	public void updateVolume(Asset asset) {
		// Codes 0 and 8 are treated as media clips, and 4 and 7 as speech audio; any other code
		// falls through the switch and changes nothing.
		switch(asset.getType()) {
			case 0:
			case 8: {
				TimelineItem priEffect = CompositionBuilder.findOverlay(timeline, asset);
				if(priEffect != null) {
					CompositionBuilder.applyMediaVolume((MediaClip) priEffect, (Media) asset);
				} else {
					Log2.warn(TAG, "updateVolumeAsset fragment not found");
				}
				break;
			}
			case 4:
			case 7: {
				Speech speech = (Speech) asset;
				AudioItem gadget = CompositionBuilder.findAudioOverlay(timeline, speech);
				if(gadget != null) {
					CompositionBuilder.applySpeechAudio(gadget, speech);
				} else {
					Log2.warn(TAG, "updateVolumeAsset audioOverlay not found");
				}
				break;
			}
		}
	}

	// == PRIVATE
	private void togglePlayback() {
		// Taps during loading are ignored, so play is never started on a player that has not
		// reported its duration.
		if(!pendingLoad) {
			if(playing)
				pause();
			else
				play();
		}
	}

	private void updateTimeDisplay(long time) {
		// formatElapsedTime takes seconds, so milliseconds are divided by 1000: 65400 ms gives 65
		// s, shown as 01:05. The seek bar counts milliseconds because onPlayerLoaded sets its max
		// to the duration.
		timeText.setText(DateUtils.formatElapsedTime(timeBuilder, time / 1000));
		seekBar.setProgress((int) time);
	}

	private void releasePlayer() {
		// Stops the timer first so it no longer reads the player being released; afterwards every
		// source field is null, and maybeInitPlayer needs a new project or media.
		timer.stop();
		playing = false;
		if(player != null) {
			Log2.debug(TAG, "tearDownPlayer");
			player.release();
		}
		player = null;
		project = null;
		media = null;
		timeline = null;
	}

	private void maybeInitPlayer() {
		// needs a ready surface and a non-empty project or a single media
		if(surfaceReady) {
			// && binds tighter than ||: a single media starts the player on its own, while a
			// project needs at least one media.
			if(project != null && project.getMediaCount() > 0 || media != null) {
				initPlayer();
			}
		}
	}

	private synchronized void initPlayer() {
		Log2.debug(TAG, "initPlayer");
		player = new EffectSelector(getContext(), playerView);
		// The completion and progress listeners are attached before open() hands over the
		// timeline; a media source takes precedence over a project when building it.
		player.setCompletionListener(new CompletionListener() {
			@Override
			public void onCompleted() { onPlaybackComplete(); }
		});
		player.setProgressListener(new FrameCallback() {
			@Override
			public void onFrame(long duration) { onPlayerLoaded(duration); }
		});
		seekBar.setProgress(0);
		if(media != null) {
			// single media
			timeline = CompositionBuilder.buildFromMedia(media, getContext());
		} else {
			// project
			timeline = CompositionBuilder.buildComposition(project, getContext());
		}
		player.open(timeline);
	}

	private void onPlaybackComplete() {
		Log2.debug(TAG, "onComplete " + player.getPositionMs());
		playing = false;
		timer.stop();
		// The button change is posted to the handler, which belongs to the looper of the thread
		// that constructed the view; listeners are called directly on the current thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(interactive) {
					playButton.setVisibility(View.VISIBLE);
				}
			}
		});
		Iterator listeners = timeListeners.iterator();
		while(listeners.hasNext())
			((PlaybackCallback) listeners.next()).onPlaybackComplete();
	}

	private void onPlayerLoaded(long duration) {
		Log2.debug(TAG, "onLoaded " + duration + " " + initialTime);
		// Calls with a zero or negative duration are ignored, so loading ends only once a real
		// duration arrives.
		if(duration > 0) {
			progressBar.setVisibility(View.GONE);
			// A finished load resets the mute flag, so a mute set before loading does not survive
			// it.
			muted = false;
			pendingLoad = false;
			playing = false;
			this.duration = duration;
			seekBar.setMax((int) duration);
			timeText.setText("00:00");
			durationText.setText(DateUtils.formatElapsedTime(timeBuilder, duration / 1000));
			// initialTime is clamped to the clip: a negative value becomes 0, and a value past the
			// end becomes 100 ms before it, e.g. 15000 with a duration of 12000 seeks to 11900.
			if(initialTime < 0)
				initialTime = 0;
			else if(initialTime > this.duration)
				initialTime = this.duration - 100; // allow display of last frame
			player.seekTo(initialTime);
			// The play button appears only when starting from the beginning on an interactive
			// view; resuming mid-timeline hides it.
			if(initialTime == 0L && interactive) {
				playButton.setVisibility(View.VISIBLE);
			} else {
				playButton.setVisibility(View.GONE);
			}
			updateTimeDisplay(initialTime);
			toolbar.setVisibility(View.VISIBLE);
			Iterator listeners = timeListeners.iterator();
			while(listeners.hasNext()) {
				((PlaybackCallback) listeners.next()).onLoaded(initialTime, this.duration);
			}
		}
	}
}
