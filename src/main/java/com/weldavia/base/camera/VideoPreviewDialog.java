/*
 * Shows a recorded video in a dialog that cannot be cancelled, with optional title, text and
 * category fields switched on by AppFlags, and returns the entered values through the fragment's
 * argument bundle. setupDialog binds the views and listeners, and onStart hands the video path
 * from the arguments to the VideoView. Once the player is prepared, the MediaController is moved
 * into the video container and given a fullscreen button that swaps the layout sizes. The play
 * button, when submit is enabled, asks the host activity for a result, and a successful reply
 * opens the category menu. Positive and negative clicks validate, save the inputs into the
 * arguments and dismiss; neutral dismisses without either.
 */
package com.weldavia.base.camera;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.device.AppFlags;
import app.device.Preferences;
import app.res2.DrawableIds;
import app.res2.IdRes;
import app.res2.LayoutRes;
import app.res2.MiscResourceIds;
import app.res2.SingleResourceId;
import app.res2.StringIds;
import app.res2.StringResourceIds;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import app.dialog.BaseDialog;
import util.DisplayUtil;
import app.ui.TextLayoutUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ClickableViewAccessibility")
public class VideoPreviewDialog extends BaseDialog
{

    /**
     * Set once the controller has been re-parented, because onPrepared can fire again whenever a
     * new path is set and the controller must not be rebuilt.
     */
    private boolean controlsAdded = false;
    private ViewGroup contentContainer, videoContainer, fieldsContainer;
    /**
     * Captured when entering fullscreen and restored when leaving it; the saved start padding is
     * applied to both sides on restore.
     */
    private int savedWidth, savedPaddingStart;
    private View controlsView;
    private ImageButton fullscreenButton, playButton;
    private VideoView videoView;
    private MediaController mediaController;
    /**
     * Stays null unless the host context implements Recorder.ResultRequester, in which case submit
     * does nothing.
     */
    private Recorder.ResultRequester listener;
    /**
     * Index shared by the category label and value lists; -1 means no category has been chosen.
     */
    private int selectedCategoryIndex = -1;
    private ProgressBar progressBar;
    private TextInputLayout categoryLayout, titleLayout, textLayout;
    private TextInputEditText categoryInput, titleInput, textInput;

    /**
     * Expects the controller's first child to hold a text row at index 0 and a button row at index
     * 1; the instanceof checks skip the customisation when the structure differs, but the
     * controller is still re-parented.
     */
    private void addFullscreenButton()
    {
        ((ViewGroup) mediaController.getParent()).removeView(mediaController);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM;

        View topLay = mediaController.getChildAt(0);
        if (topLay instanceof LinearLayout)
        {
            topLay.setBackgroundResource(MiscResourceIds.miscIdSecond);
            View textLayout = ((ViewGroup) topLay).getChildAt(0);
            if (textLayout instanceof LinearLayout)
            {
                textLayout.setVisibility(View.GONE);
            }
            View buttonLayout = ((ViewGroup) topLay).getChildAt(1);
            if (buttonLayout instanceof LinearLayout)
            {
                ((LinearLayout) buttonLayout).setGravity(Gravity.CENTER);
                buttonLayout.setPadding(0, 0, 0, 0);


                fullscreenButton = new ImageButton(mediaController.getContext());
                FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                buttonParams.gravity = Gravity.END;
                fullscreenButton.setBackgroundColor(Color.TRANSPARENT);
                // These padding values are raw pixels, not dp.
                fullscreenButton.setPadding(0, 5, 5, 0);
                fullscreenButton.setImageResource(DrawableIds.expand);
                ((ViewGroup) buttonLayout).addView(fullscreenButton, buttonParams);


                fullscreenButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        toggleFullscreen();
                    }
                });
            }
        }
        // Bottom gravity pins the controller over the lower edge of the video inside
        // videoContainer.
        mediaController.setLayoutParams(layoutParams);
        videoContainer.addView(mediaController);
        controlsAdded = true;
        mediaController.show();
    }

    private void saveInputs()
    {
        Bundle args = getArguments();
        if (AppFlags.titleEnabled)
        {
            args.putString("title", titleInput.getText().toString().trim());
        }
        if (AppFlags.textEnabled)
        {
            args.putString("text", textInput.getText().toString().trim());
        }
        // The value comes from a list parallel to the labels, using the same index; if the values
        // list is shorter, "motive" is simply left out.
        if (AppFlags.categoryEnabled && selectedCategoryIndex != -1)
        {
            List<String> values = Preferences.getStringList("camera_category_values", new ArrayList<String>());
            if (selectedCategoryIndex < values.size())
            {
                args.putString("motive", values.get(selectedCategoryIndex));
            }
        }
    }

    /**
     * Packs the video path, layout id and button label ids into the arguments; the negative button
     * exists only when its flag is on, which decides whether onNegativeClick can be reached.
     */
    public static VideoPreviewDialog newInstance(String path)
    {
        VideoPreviewDialog fragment = new VideoPreviewDialog();

        Bundle args = new Bundle();
        args.putString("path", path);
        args.putInt("layout", LayoutRes.videoPreviewDialog);
        args.putInt("positive", StringIds.positiveButton);
        args.putInt("neutral", StringIds.neutralButton);
        if (AppFlags.negativeButtonEnabled)
        {
            args.putInt("negative", StringIds.negativeButton);
        }
        args.putBoolean("disable_dismiss", true);
        fragment.setArguments(args);

        return fragment;
    }

    private void submit()
    {
        // With no listener the click has no effect, and the spinner is not shown.
        if (listener != null)
        {
            // The spinner replaces the play button while the request is pending, and the callback
            // swaps them back.
            progressBar.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.INVISIBLE);
            listener.request(new Recorder.ResultCallback()
            {
                @Override
                public void onResult(boolean success, Object result, String error)
                {
                    // The reply may arrive after the fragment is detached; requireActivity would
                    // throw then, so nothing is touched.
                    if (isAdded())
                    {
                        progressBar.setVisibility(View.INVISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        if (success)
                        {
                            showCategoryMenu();
                        }
                        else
                        {
                            ViewUtils.showToast(requireActivity(), error);
                        }
                    }
                }
            });
        }
    }


    /**
     * Climbs two parents up from the positive button to reach the whole button bar, which relies
     * on AlertDialog's internal view hierarchy.
     */
    private void setButtonsVisible(boolean visible)
    {
        AlertDialog dialog = (AlertDialog) getDialog();

        Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View buttonPanel = (View) ((View) positive.getParent()).getParent();
        buttonPanel.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void showCategoryMenu()
    {
        final List<String> categories = Preferences.getStringList("camera_category_labels", new ArrayList<String>());
        // The click handler treats the item id as the index into the labels list, so that list and
        // the menu ids must line up.
        ViewUtils.showPopupMenu(categoryInput, categories, true, selectedCategoryIndex, StringResourceIds.popupMenuStyle, new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                selectedCategoryIndex = item.getItemId();
                categoryInput.setText(categories.get(selectedCategoryIndex));
                // This clears the error that validateCategory sets, because that method never
                // clears it itself.
                categoryLayout.setErrorEnabled(false);
                return true;
            }
        });
    }

    /**
     * The mode is read from videoContainer's width: anything other than MATCH_PARENT means
     * windowed. For example, with width 600 and start padding 24, entering saves both and sizes
     * the content to the screen, such as a height of 1920 minus a controller height of 120, giving
     * 1800. Leaving restores width 600 and padding 24 on both sides.
     */
    private void toggleFullscreen()
    {
        ViewGroup.LayoutParams frameParams = videoContainer.getLayoutParams();
        int videoLayoutWidth = frameParams.width;
        FragmentActivity activity = requireActivity();
        if (videoLayoutWidth != ViewGroup.LayoutParams.MATCH_PARENT)
        {
            savedWidth = videoLayoutWidth;
            savedPaddingStart = contentContainer.getPaddingStart();
            Point screenSize = DisplayUtil.getScreenSize(activity);
            ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
            params.width = screenSize.x;
            // Subtracting the controller height leaves room for it at the bottom.
            params.height = screenSize.y - mediaController.getHeight();
            contentContainer.setPadding(0, 0, 0, 0);
            contentContainer.setLayoutParams(params);
            // The dialog buttons are hidden so they do not take space from the full-screen video.
            setButtonsVisible(false);

            ViewGroup.MarginLayoutParams videoParams = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            videoParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            videoParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            videoParams.topMargin = 0;
            videoContainer.setLayoutParams(videoParams);

            fullscreenButton.setImageResource(DrawableIds.collapse);
            controlsView.setVisibility(View.GONE);
        }
        else
        {
            ViewGroup.LayoutParams params = contentContainer.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            contentContainer.setPadding(savedPaddingStart, 0, savedPaddingStart, 0);
            contentContainer.setLayoutParams(params);
            setButtonsVisible(true);

            ViewGroup.MarginLayoutParams playerParams = (ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams();
            playerParams.width = savedWidth;
            playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // The top offset is recomputed from the measured height of controlsView instead of
            // being saved, placing the video below those controls again.
            playerParams.topMargin = controlsView.getHeight();
            videoContainer.setLayoutParams(playerParams);

            fullscreenButton.setImageResource(DrawableIds.expand);
            controlsView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Both validators run before the results are combined, so both fields show their errors at
     * once; putting them inside && would skip the category check whenever the title fails.
     */
    private boolean validateInputs()
    {
        boolean isTitleValid = validateTitle();
        boolean isCategoryValid = validateCategory();
        return isTitleValid && isCategoryValid;
    }

    private boolean validateCategory()
    {
        if (AppFlags.categoryEnabled)
        {
            // An empty label list counts as valid, since there would be nothing to choose from.
            boolean hasSelection = selectedCategoryIndex != -1
                    || Preferences.getStringList("camera_category_labels", new ArrayList<String>()).isEmpty();
            if (!hasSelection)
            {
                categoryLayout.setError(getString(StringIds.requiredField));
            }
            return hasSelection;
        }
        return true;
    }

    private boolean validateTitle()
    {
        boolean isValid = true;
        if (AppFlags.titleEnabled)
        {
            // The text is trimmed, so a title of only spaces is rejected.
            int titleLength = titleInput.getText().toString().trim().length();
            isValid = titleLength > 0;
            if (isValid)
            {
                titleLayout.setError(null);
            }
            else
            {
                titleLayout.setError(getString(StringIds.requiredField));
            }
        }
        return isValid;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Disabling cancel on both the dialog and the fragment means back presses and outside
        // touches do not close it, so only the buttons do.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof Recorder.ResultRequester)
        {
            listener = (Recorder.ResultRequester) context;
        }
    }


    @Override
    protected void onPositiveClick()
    {
        // The keyboard is hidden first so the field errors are not covered by it.
        ViewUtils.hideKeyboard(requireActivity());
        // If validation fails the dialog stays open with its errors shown.
        if (validateInputs())
        {
            // Inputs are written into the arguments before the base handler runs, so they are in
            // the bundle by that point.
            saveInputs();
            super.onPositiveClick();
            dismiss();
        }
    }

    @Override
    protected void onNeutralClick()
    {
        // The neutral action skips validation and does not save any inputs.
        ViewUtils.hideKeyboard(requireActivity());
        super.onNeutralClick();
        dismiss();
    }

    @Override
    protected void onNegativeClick()
    {
        // Same flow as the positive button: validate, save, delegate, dismiss.
        ViewUtils.hideKeyboard(requireActivity());
        if (validateInputs())
        {
            saveInputs();
            super.onNegativeClick();
            dismiss();
        }
    }

    @Override
    protected void setupDialog(AlertDialog.Builder builder, View view)
    {
        contentContainer = view.findViewById(IdRes.contentContainer);
        controlsView = view.findViewById(IdRes.controlsView);
        videoContainer = view.findViewById(IdRes.videoContainer);
        videoView = view.findViewById(IdRes.videoView);
        fieldsContainer = view.findViewById(IdRes.fieldsContainer);
        categoryLayout = view.findViewById(IdRes.categoryLayout);
        titleLayout = view.findViewById(IdRes.titleLayout);
        textLayout = view.findViewById(IdRes.textLayout);
        categoryInput = view.findViewById(IdRes.categoryInput);
        titleInput = view.findViewById(IdRes.titleInput);
        textInput = view.findViewById(IdRes.textInput);
        progressBar = view.findViewById(IdRes.progressBar);


        // The negative 8 dp offset shifts the error text of the title and category fields.
        float offset = -ViewUtils.dpToPx(8.0F, view.getContext());

        TextLayoutUtils.setErrorPadding(titleLayout, offset);
        TextLayoutUtils.setErrorPadding(categoryLayout, offset);


        if (AppFlags.titleEnabled)
        {
            TextLayoutUtils.setRequiredMessage(titleLayout, getString(StringIds.requiredField));
        }
        else
        {
            titleLayout.setVisibility(View.GONE);
        }

        if (AppFlags.categoryEnabled)
        {
            // A null key listener makes the field read-only; the touch listener returns true to
            // consume every event, so a press opens the menu instead of focusing the field.
            categoryInput.setKeyListener(null);
            categoryInput.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    {
                        showCategoryMenu();
                    }
                    return true;
                }
            });
            // playButton is assigned only in this branch, so submit and its spinner swap exist
            // only when categories are enabled.
            playButton = view.findViewById(IdRes.playButton);
            if (AppFlags.submitEnabled)
            {
                playButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        submit();
                    }
                });
            }
            else
            {
                ((View) playButton.getParent()).setVisibility(View.GONE);
            }
        }
        else
        {
            categoryLayout.setVisibility(View.GONE);
        }

        if (!AppFlags.textEnabled)
        {
            textLayout.setVisibility(View.GONE);
        }

        // With every field disabled, the form is hidden and the video container gets a fixed width
        // from a dimension resource.
        if (!AppFlags.titleEnabled && !AppFlags.categoryEnabled && !AppFlags.textEnabled)
        {
            fieldsContainer.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams layoutParams = ((ViewGroup.MarginLayoutParams) videoContainer.getLayoutParams());
            if (layoutParams != null)
            {
                layoutParams.width = getResources().getDimensionPixelSize(SingleResourceId.singleId);
            }
        }
        // Passing false leaves out the rewind and fast-forward buttons.
        mediaController = new MediaController(videoView.getContext(), false);
        videoView.setMediaController(mediaController);
        videoView.setKeepScreenOn(true);

        videoView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (videoView.isPlaying())
                {
                    videoView.pause();
                }
                else
                {
                    videoView.start();
                }
                // A timeout of 999999999 ms, about 11.5 days, keeps the controls visible after
                // every tap.
                mediaController.show(999999999);
            }
        });


        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                // The controller is re-parented only on the first prepare.
                if (!controlsAdded)
                {
                    addFullscreenButton();
                }

                // This positions playback at 250 ms without starting it.
                videoView.seekTo(250);
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops playback when the view is torn down, so the player does not outlive the VideoView.
        videoView.stopPlayback();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The path is set on every start, which prepares the video again and fires onPrepared, and
        // with it the controls setup on the first run.
        Bundle args = getArguments();
        String path = args.getString("path");
        if (path != null)
        {
            videoView.setVideoPath(path);
        }
    }
}
