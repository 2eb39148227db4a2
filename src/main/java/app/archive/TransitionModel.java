package app.archive;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import api.ApiCallback;
import app.audio.VideoSurfacePlayer;
import app.log.Log2;
import app.recycler2.ChipSelection;
import app.ui.adapter.VideoAdapter;
import base.BaseRemoteListFragment;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityProfile;
import com.weldavia.client.model.Video;
import com.weldavia.client.services.ApiServices;

import retrofit2.Call;

/**
 * The Wall tab of the home screen: the public videos of /read/video/wall, newest first, the next page (marker)
 * read when the list is scrolled to its end.
 */
public class TransitionModel extends BaseRemoteListFragment<Video> {

    public static Fragment newInstance() {
        return new TransitionModel();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home_wall;
    }

    @Override
    protected Call createCall(String marker) {
        return ApiServices.getApiService().listVideoWall(marker);
    }

    @Override
    protected boolean isPagingEnabled() {
        return true;
    }

    @Override
    protected void createAdapter() {
        adapter = new VideoAdapter(items, this);
    }

    @Override
    protected String getEmptyText() {
        return getString(R.string.empty_video_wall_message);
    }

    @Override
    protected Drawable getEmptyDrawable() {
        return ContextCompat.getDrawable(requireContext(), R.drawable.no_video);
    }

    private void reportPlay(String uid) {
        ApiServices.getApiService().reportPlay(uid).enqueue(new ApiCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(String message) {
                Log2.debug("FragmentWall", "Failed reporting play " + message);
            }
        });
    }

    @Override
    public void onItemAction(ChipSelection.EffectItem holder, int viewId, int position) {
        Video video = items.get(position);

        if (viewId == R.id.text_plays) {
            reportPlay(video.uid);
        } else if (viewId == R.id.button_user && video.user != null) {
            startActivity(new Intent(getContext(), ActivityProfile.class).putExtra("user_uid", video.user.getUid()));
        }
    }

    @Override
    public void onPause() {
        VideoSurfacePlayer.getInstance().stop();
        super.onPause();
    }
}
