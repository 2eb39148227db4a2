/*
 * Inflates the editor's row of ten action buttons and forwards each click to the AssetViewCallback
 * given through setCallback, which is read at click time. Setters let the editor enable or select
 * individual buttons. setRecordingMode disables the whole row while a speech recording runs and
 * keeps the speech button active as a stop control. Feature flags decide at construction whether
 * the overlay, split and filter buttons are shown and, for overlay and split, whether they get a
 * click listener.
 */
package com.weldavia.editor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.feelmatic.trial.R;

import contract.AssetViewCallback;

import app.util2.MediaUiUtils;

import app.ui.ViewUtils;

import app.audio.FeatureFlags;

public class ViewEditorToolbar extends LinearLayout {
	private AssetViewCallback callback;
	private Button importButton;
	private Button cameraButton;
	private Button galleryButton;
	private Button speechButton;
	private Button subtitleButton;
	private Button logoButton;
	private Button overlayButton;
	private Button filterButton;
	private Button splitButton;
	private Button prerollButton;

	public ViewEditorToolbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public View getButtonPreroll() {
		return prerollButton;
	}

	public void setButtonFilterEnabled(boolean enabled) {
		filterButton.setEnabled(enabled);
	}

	public void setButtonLogoSelected(boolean selected) {
		logoButton.setSelected(selected);
	}

	public void setButtonOverlayEnabled(boolean enabled) {
		overlayButton.setEnabled(enabled);
	}

	public void setButtonPrerollSelected(boolean selected) {
		prerollButton.setSelected(selected);
	}

	public void setButtonSpeechEnabled(boolean enabled) {
		speechButton.setEnabled(enabled);
	}

	public void setButtonSplitEnabled(boolean enabled) {
		splitButton.setEnabled(enabled);
	}

	public void setButtonSubtitleEnabled(boolean enabled) {
		subtitleButton.setEnabled(enabled);
	}

	// == PUBLIC

	public void setCallback(AssetViewCallback callback) {
		this.callback = callback;
	}

	/**
	 * Walks allButtons, so it must run after initButtons; every button, hidden ones included, is
	 * set to !recording, then the speech button is re-enabled and switched to its stop icon and
	 * selected state.
	 */
	public void setRecordingMode(boolean recording) {
		for(int item = 0; item < allButtons.length; item ++) {
			allButtons[item] .setEnabled(!recording);
		}
		// the speech button stays usable to stop the recording
		speechButton .setSelected(recording);
		speechButton .setEnabled(true);
		MediaUiUtils.setButtonBottomDrawable(speechButton, recording ? R.drawable.ic_stop_white_30dp : R.drawable.ic_jf_editor_speech_30dp);
		// Click sounds are off on the speech button while recording and back on afterwards.
		speechButton .setSoundEffectsEnabled(!recording);
	}

	public ViewEditorToolbar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initButtons();
	}
	/**
	 * Filled by initButtons with all ten buttons, so setRecordingMode can toggle them together.
	 */
	private Button[] allButtons;

	private void initButtons() {
		LayoutInflater inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View root = inflater.inflate(R.layout.view_editor_toolbar, this, true);
		importButton = (Button)root.findViewById(R.id.button_import);
		cameraButton = (Button)root.findViewById(R.id.button_camera);
		logoButton = (Button)root.findViewById(R.id.button_logo);
		galleryButton = (Button)root.findViewById(R.id.button_gallery);
		speechButton = (Button)root.findViewById(R.id.button_speech);
		subtitleButton = (Button)root.findViewById(R.id.button_subtitle);
		filterButton = (Button)root.findViewById(R.id.button_filter);
		overlayButton = (Button)root.findViewById(R.id.button_overlay);
		prerollButton = (Button)root.findViewById(R.id.button_preroll);
		splitButton = (Button)root.findViewById(R.id.button_split);
		allButtons = new Button[] { importButton, cameraButton, logoButton, galleryButton, speechButton, subtitleButton, filterButton, overlayButton, splitButton, prerollButton };
		// Each listener dereferences callback at click time, so setCallback has to be called
		// before the first click.
		importButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onImportClick(v);
			}
		});
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onCameraClick(v);
			}
		});
		galleryButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onGalleryClick(v);
			}
		});
		filterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onFilterClick(v);
			}
		});
		subtitleButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onSubtitleClick(v);
			}
		});
		speechButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onSpeechClick(v);
			}
		});
		logoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onLogoClick(v);
			}
		});
		prerollButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewEditorToolbar.this.callback.onPrerollClick(v);
			}
		});
		// When the overlay flag is off, the button and the label ViewUtils finds for it are
		// hidden, and no listener is attached.
		if(FeatureFlags.GeneralFlags.overlaysEnabled) {
			overlayButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewEditorToolbar.this.callback.onOverlayClick(v);
				}
			});
		} else {
			overlayButton.setVisibility(View.GONE);
			ViewUtils.findLabel(overlayButton).setVisibility(View.GONE);
		}
		if(FeatureFlags.GeneralFlags.splitEnabled) {
			splitButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewEditorToolbar.this.callback.onSplitClick(v);
				}
			});
		} else {
			// Only the split button itself is hidden; no label lookup is made for it.
			splitButton.setVisibility(View.GONE);
		}
		// With no effect names configured, the filter button and its label are hidden, though its
		// click listener stays attached.
		if(FeatureFlags.GeneralFlags.effectNames.size() == 0) {
			filterButton.setVisibility(View.GONE);
			ViewUtils.findLabel(filterButton).setVisibility(View.GONE);
		}
	}
}
