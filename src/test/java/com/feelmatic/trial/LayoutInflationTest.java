package com.feelmatic.trial;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutInflationTest {

    // Layouts whose view classes are in the build; add the others as their classes arrive.
    private static final int[] LAYOUTS = {
            R.layout.activity_principal, R.layout.activity_tab_diary, R.layout.activity_tab_settings, R.layout.activity_tab_users,
            R.layout.dialog_grid, R.layout.dialog_input_text, R.layout.dialog_list_item, R.layout.dialog_settings,
            R.layout.dialog_video_preview, R.layout.dialog_video_privacy, R.layout.dialog_video_report,
            R.layout.fragment_camera_settings, R.layout.fragment_clips, R.layout.fragment_crop,
            R.layout.fragment_crop_horizontal, R.layout.fragment_diary_calendar, R.layout.fragment_diary_invites, R.layout.fragment_event_edit,
            R.layout.fragment_editor, R.layout.fragment_editor_cut,
            R.layout.include_editor_crop_image, R.layout.view_image_animation, R.layout.fragment_editor_effects, R.layout.fragment_editor_subtitle, R.layout.fragment_editor_text,
            R.layout.fragment_editor_overlay, R.layout.fragment_editor_pip, R.layout.fragment_editor_speech,
            R.layout.include_editor_crop_logo, R.layout.item_timeline_audio, R.layout.item_timeline_speech,
            R.layout.fragment_home_archive, R.layout.fragment_home_export, R.layout.fragment_home_projects, R.layout.fragment_info,
            R.layout.fragment_home_wall, R.layout.activity_tab_home, R.layout.activity_base, R.layout.item_video,
            R.layout.fragment_notices, R.layout.fragment_password_reset, R.layout.fragment_password_update,
            R.layout.fragment_personalization, R.layout.fragment_principal_activation,
            R.layout.fragment_principal_home, R.layout.fragment_principal_login,
            R.layout.fragment_principal_interests, R.layout.fragment_principal_register, R.layout.fragment_profile,
            R.layout.fragment_profile_edit, R.layout.fragment_registry, R.layout.fragment_sassets,
            R.layout.fragment_settings_home, R.layout.fragment_settings_info, R.layout.fragment_settings_location, R.layout.fragment_upload,
            R.layout.fragment_user_circle, R.layout.fragment_user_engages, R.layout.fragment_user_network,
            R.layout.fragment_web_view, R.layout.include_editor_crop_preroll, R.layout.item_camera_feelm,
            R.layout.item_category, R.layout.item_clip, R.layout.item_dropdown_popup, R.layout.item_editor_color,
            R.layout.item_editor_effect, R.layout.item_empty_message, R.layout.item_event, R.layout.item_home_archive,
            R.layout.item_home_export, R.layout.item_home_project, R.layout.item_interest,
            R.layout.item_menu_bottom_sheet, R.layout.item_notice, R.layout.item_sasset,
            R.layout.item_timeline_filter, R.layout.item_timeline_media, R.layout.item_timeline_overlay,
            R.layout.item_timeline_subtitle, R.layout.item_user_all, R.layout.item_user_circle,
            R.layout.item_user_engage, R.layout.item_user_picker, R.layout.item_user_team,
            R.layout.view_button_action, R.layout.view_camera_controls, R.layout.view_camera_feelms,
            R.layout.view_circular_progress, R.layout.view_editor_player, R.layout.view_editor_thumb, R.layout.view_editor_toolbar,
            R.layout.view_export_configurator, R.layout.view_layer, R.layout.view_login_socials,
            R.layout.view_menu_bottom_sheet, R.layout.view_seekbar, R.layout.view_seekbar_discrete,
            R.layout.view_select_category, R.layout.view_select_team, R.layout.view_surface_player
    };

    @Test
    public void layoutsInflateWithTheAppTheme() {
        Context app = RuntimeEnvironment.getApplication();
        Context context = new ContextThemeWrapper(app, app.getApplicationInfo().theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (int layout : LAYOUTS) {
            try {
                inflater.inflate(layout, new FrameLayout(context), true);
            } catch (RuntimeException e) {
                throw new AssertionError("layout/" + app.getResources().getResourceEntryName(layout), e);
            }
        }
    }
}
