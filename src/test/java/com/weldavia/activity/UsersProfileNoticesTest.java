package com.weldavia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.feelmatic.trial.R;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.weldavia.client.model.Announce;
import com.weldavia.client.model.Contact;
import com.weldavia.client.model.Engage;
import com.weldavia.client.services.ApiServices;
import com.weldavia.service.FirebaseMessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.audio.FileLocator;
import app.audio.Personalizer;
import app.device.Preferences;
import app.fragments.CropFragment;
import app.fragments.FragmentNotices;
import app.fragments.FragmentProfile;
import app.fragments.ProfileEditFragment;
import app.index.EngageIndex;
import app.index.UserIndex;
import app.ui.adapter.NoticeAdapter;
import app.ui.adapter.UserAllAdapter;
import app.ui.adapter.UserEngageAdapter;
import app.user.fragments.EngageFragment;
import app.user.fragments.UserCircleAltFragment;
import app.user.fragments.UserNetworkFragment;
import com.weldavia.archive.User;

/** Users, profile and notices through their screens and the local server, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class UsersProfileNoticesTest extends LocalServer {

    @Before
    public void deviceRegistered() {
        await(() -> Personalizer.getInstance().hasDeviceId());
    }

    @Test
    public void searchTheNetworkAskFriendshipThenAcceptItFromTheOtherAccount() throws Exception {
        String amy = signUp("amy@example.com", "secret1", "Amy", "Stone");
        String bob = signUp("bob@example.com", "secret1", "Bob", "Reed");
        signIn(amy, "amy@example.com");

        // amy follows bob from his profile: the Leaders tab of the open users screen lists him on return
        ActivityController<ActivityTabUsers> users = Robolectric.buildActivity(ActivityTabUsers.class).setup();
        View leaders = page(users.get(), R.string.title_tab_user_leader, UserCircleAltFragment.class).getView();
        await(() -> shows(leaders, "No contacts"));
        View followed = profile(new Intent().putExtra("user_uid", bob));
        await(() -> followed.findViewById(R.id.button_follow).isShown());
        followed.findViewById(R.id.button_follow).performClick();
        await(() -> followed.findViewById(R.id.button_following).isShown());
        users.pause().resume();
        await(() -> shows(leaders, "Bob Reed"));

        RecyclerView found = search(tabs(), "reed");
        await(() -> found.getAdapter() instanceof UserAllAdapter && found.getAdapter().getItemCount() == 1);
        click(found, 0);
        Intent opened = shadowOf((Activity) found.getContext()).getNextStartedActivity();
        assertEquals(bob, opened.getStringExtra("user_uid"));
        View profile = profile(opened);
        await(() -> profile.findViewById(R.id.button_connect).isShown());
        profile.findViewById(R.id.button_connect).performClick();
        await(() -> profile.findViewById(R.id.container_friendship_pending).isShown());
        assertEquals("Request to Bob Reed pending", ((TextView) profile.findViewById(R.id.text_user)).getText().toString());

        signIn(bob, "bob@example.com");
        View asker = profile(new Intent().putExtra("user_uid", amy));
        await(() -> asker.findViewById(R.id.button_friendship_accept).isShown());
        asker.findViewById(R.id.button_friendship_accept).performClick();
        await(() -> asker.findViewById(R.id.button_connected).isShown());
        assertTrue(((Contact) UserIndex.getInstance().findById(amy)).isFriend());
        // the server counts them as friends: amy is bob's friend (find mode 1)
        assertEquals(amy, ApiServices.getApiService().findUsers(1, null, null).execute().body().items.get(0).getUid());
    }

    @Test
    public void networkSearchReadsThePagesAfterTheFirstByTheirMarker() {
        for (int i = 1; i <= 21; i++) {
            signUp("pat" + i + "@example.com", "secret1", "Pat", "Page" + i);
        }
        signIn(signUp("sam@example.com", "secret1", "Sam", "Seeker"), "sam@example.com");

        RecyclerView found = search(tabs(), "pat");
        // the server answers 20 a page: the second page, asked by the first one's marker, follows at once
        await(() -> found.getAdapter() instanceof UserAllAdapter && found.getAdapter().getItemCount() == 21);
        idle();
        assertEquals(21, found.getAdapter().getItemCount());
    }

    @Test
    public void joinAnEngagementByCode() {
        signIn(signUp("cleo@example.com", "secret1", "Cleo", "Hart"), "cleo@example.com");
        ActivityController<ActivityTabUsers> controller = Robolectric.buildActivity(ActivityTabUsers.class).setup();
        EngageFragment engages = page(controller.get(), R.string.title_tab_user_engages, EngageFragment.class);

        sendCode(engages, "NOTACODE");
        await(() -> shows(controller.get().getWindow().getDecorView(), "wrong code"));
        assertTrue(EngageIndex.getInstance().getItems().isEmpty());

        sendCode(engages, server.state.organisationCode);
        RecyclerView list = engages.getView().findViewById(R.id.recycler_view);
        await(() -> list.getAdapter() instanceof UserEngageAdapter && list.getAdapter().getItemCount() == 1);
        assertEquals(1, ((Engage) EngageIndex.getInstance().getItems().get(0)).getStatus());

        // the users tab starts again when told its users changed
        controller.newIntent(new Intent().putExtra("category", "users"));
        assertEquals(ActivityTabUsers.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editTheProfileWithAPictureAndSeeItStored() throws Exception {
        String eve = signUp("eve@example.com", "secret1", "Eve", "Moor");
        signIn(eve, "eve@example.com");
        ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class,
                new Intent().putExtra("user_uid", eve)).setup().get();
        await(() -> shown(activity) instanceof FragmentProfile
                && "Eve".contentEquals(((TextView) activity.findViewById(R.id.user_name)).getText()));
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        await(() -> shown(activity) instanceof ProfileEditFragment && shown(activity).getView() != null);

        Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(FileLocator.tempPath(".jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shown(activity).getView().findViewById(R.id.button_picture).performClick();
        await(() -> shown(activity) instanceof CropFragment && shown(activity).getView() != null
                && shown(activity).getView().findViewById(R.id.crop_view).getVisibility() == View.VISIBLE);
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        await(() -> shown(activity) instanceof ProfileEditFragment && shown(activity).getView() != null);

        View form = shown(activity).getView();
        ((TextView) form.findViewById(R.id.edit_first_name)).setText("Eva");
        ((TextView) form.findViewById(R.id.edit_last_name)).setText("Lind");
        ((TextView) form.findViewById(R.id.edit_description)).setText("Films");
        shadowOf(activity).clickMenuItem(R.id.action_ok);
        await(activity::isFinishing);

        User me = UserIndex.getInstance().getCurrentUser();
        assertEquals("Eva", me.getProfile().getFirstName());
        assertEquals("Films", me.getProfile().getDescription());
        // the cropped picture is kept under the user's files by the name the server gave it
        File kept = new File(UserIndex.getInstance().getPhotoPath());
        assertEquals(new File(app().getFilesDir(), eve + "/" + me.getPicture()), kept);
        assertTrue(kept.isFile());
        assertFalse(new File(FileLocator.tempPath(".jpg")).exists());
        Contact stored = ApiServices.getApiService().loadProfile(eve).execute().body().item;
        assertEquals("Lind", stored.getProfile().getLastName());
        assertEquals(me.getPicture(), stored.getPicture());
        assertEquals(kept.length(), new File(server.state.folder, stored.getPicture()).length());
    }

    @Test
    public void acknowledgeANoticeAndOpenItsTarget() throws Exception {
        String gus = signUp("gus@example.com", "secret1", "Gus", "Fell");
        String ida = signUp("ida@example.com", "secret1", "Ida", "Vale");
        signIn(gus, "gus@example.com");
        ApiServices.getApiService().askFriendship(ida).execute();
        ApiServices.getApiService().startFollowing(ida).execute();

        signIn(ida, "ida@example.com");
        ActivityTabUsers tabs = tabs();
        RecyclerView list = notices(tabs);
        await(() -> list.getAdapter() instanceof NoticeAdapter && list.getAdapter().getItemCount() == 2);
        // newest first: the follower (21), then the friendship request (1); a swipe acknowledges the follower
        find(tabs, FragmentNotices.class).onItemDeleted(0, ((NoticeAdapter) list.getAdapter()).getItem(0));
        await(() -> serverNotices().size() == 1);
        assertEquals(1, serverNotices().get(0).getType());

        click(list, 1);
        Intent opened = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), opened.getComponent().getClassName());
        assertEquals(gus, opened.getStringExtra("user_uid"));
    }

    @Test
    public void pushedNoticesAreStoredAndEachTypeOpensItsTarget() {
        signIn(signUp("kim@example.com", "secret1", "Kim", "Ash"), "kim@example.com");
        FirebaseMessageService service = Robolectric.setupService(FirebaseMessageService.class);
        service.onNewToken("token-1");
        await(() -> Preferences.getBoolean("push_registered", false));
        for (String[] push : new String[][]{{"31", "extra", "hi"}, {"71", "engage.id", "5"}, {"41", "feelm.id", "7"},
                {"3", "extra", ""}}) {
            service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("id", "p" + push[0])
                    .addData("text", "notice " + push[0]).addData("type", push[0]).addData(push[1], push[2])
                    .addData("user.uid", "u-lee").addData("user.name", "Lee").build());
        }

        ActivityTabUsers tabs = tabs();
        RecyclerView list = notices(tabs);
        // the server has none for kim: the stored ones stay, newest first
        await(() -> list.getAdapter() instanceof NoticeAdapter && list.getAdapter().getItemCount() == 4);
        idle();
        click(list, 0); // 3: friendship accepted -> the profile
        assertEquals("u-lee", shadowOf(tabs).getNextStartedActivity().getStringExtra("user_uid"));
        click(list, 1); // 41: event invite -> the event
        Intent event = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ActivityClips.class.getName(), event.getComponent().getClassName());
        assertEquals("7", event.getStringExtra("feelm_id"));
        click(list, 3); // 31: a message opens nothing, its picture the profile
        assertNull(shadowOf(tabs).getNextStartedActivity());
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.user_picture).performClick();
        assertEquals(ActivityProfile.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        click(list, 2); // 71: engagement -> the users tab on its engagements, in place of this one
        Intent users = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ActivityTabUsers.class.getName(), users.getComponent().getClassName());
        assertEquals(2, users.getIntExtra("page_index", -1));
        assertTrue(tabs.isFinishing());
    }

    private static ActivityTabUsers tabs() {
        return Robolectric.buildActivity(ActivityTabUsers.class).setup().get();
    }

    private static <T extends Fragment> T page(ActivityTabUsers tabs, int title, Class<T> type) {
        ViewPager pager = tabs.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            if (tabs.getString(title).contentEquals(pager.getAdapter().getPageTitle(i))) {
                pager.setCurrentItem(i, false);
            }
        }
        await(() -> find(tabs, type) != null && find(tabs, type).isResumed());
        return find(tabs, type);
    }

    /** The name search of the network tab. */
    private static RecyclerView search(ActivityTabUsers tabs, String keyword) {
        View network = page(tabs, R.string.title_tab_user_all, UserNetworkFragment.class).getView();
        ((TabLayout) network.findViewById(R.id.tabbar_filter)).getTabAt(2).select();
        ((SearchView) network.findViewById(R.id.search_view)).setQuery(keyword, false);
        return network.findViewById(R.id.recycler_view);
    }

    private static View profile(Intent intent) {
        ActivityProfile activity = Robolectric.buildActivity(ActivityProfile.class, intent).setup().get();
        await(() -> shown(activity) instanceof FragmentProfile && shown(activity).getView() != null);
        return shown(activity).getView();
    }

    /** The notices, opened by the toolbar action of the users tab. */
    private static RecyclerView notices(ActivityTabUsers tabs) {
        tabs.findViewById(R.id.toolbar_accessory).performClick();
        await(() -> find(tabs, FragmentNotices.class) != null);
        return find(tabs, FragmentNotices.class).getView().findViewById(R.id.recycler_view);
    }

    /** The fragment of the activity's container. */
    private static Fragment shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container_fragment);
    }

    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static void click(RecyclerView list, int position) {
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    private static void sendCode(Fragment engages, String code) {
        engages.getView().findViewById(R.id.button_code).performClick();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.dialog_input_text)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static List<Announce> serverNotices() {
        try {
            return ApiServices.getApiService().listNotices(null).execute().body().items;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
