/*
 * Shows the user's invites as one unpaged list of Schedule items fetched with the API service's
 * listInvites call, and relies on the base list fragment for loading, the empty state and the
 * adapter. Tapping an invite opens ActivityClips with that schedule's id under request code 1259.
 * When that activity returns RESULT_OK with a feelm_id extra, the matching row is removed locally
 * instead of the list being reloaded. A refresh can also be requested through the static
 * ChangeState.invitesChanged flag, which this fragment reads and then clears.
 */
package app.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.audio.ChangeState;
import app.base.BaseListFragment2;
import app.log.Log2;
import retrofit2.Call;
import app.recycler2.ChipSelection;
import app.ui.adapter.ScheduleAdapter;
import app.ui.ViewUtils;

import com.feelmatic.trial.R;
import com.weldavia.activity.ActivityClips;
import com.weldavia.client.model.Participant;
import com.weldavia.client.model.Schedule;
import com.weldavia.client.response.ListResponse;
import com.weldavia.client.services.ApiServices;

import java.util.List;

public class InvitesFragment extends BaseListFragment2<Schedule>   {

    public static Fragment newInstance() {
        Fragment fragment = new InvitesFragment();
        return fragment;
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.empty_invites_message);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_diary_invites;
    }

    @Override
    protected boolean consumeRefreshFlag() {
        // Reads and resets the shared flag in one step, so a single change made elsewhere triggers
        // at most one refresh here.
        boolean flag = ChangeState.invitesChanged;
        if(flag) ChangeState.invitesChanged = false;
        return flag;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1259 ||resultCode != Activity.RESULT_OK) return;

        Bundle bundle = data.getExtras();
        long feelmId = bundle.getLong("feelm_id", 0);
        // A missing or zero id removes nothing. Only the first row with that numeric id is
        // removed, and the loop breaks because remove shifts the indices of later rows.
        if (feelmId != 0 && items != null) {
            for (int i = 0; i < items.size(); i++) {
                if ( items.get(i).getNumericId() == feelmId) {
                    items.remove(i);
                    adapter.notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    @Override
    protected Call<ListResponse<Schedule>> createRequest(String query) {
        return ApiServices.getApiService().listInvites(query);
    }

   @Override
   protected boolean isPagingEnabled() {
       return false;
   }


   @Override
   public void onItemAction(ChipSelection.EffectItem holder, int viewId, int position) {
       Schedule feelm = items.get(position);
       Participant userPart = feelm.findMyParticipant();

       //If the user is not an existing participant, then report error to the user
       if (userPart != null && userPart.getStatus() != 3) {
           Intent intent = new Intent(getContext(), ActivityClips.class);
           intent.putExtra("feelm_id", feelm.getId());
           startActivityForResult(intent, 1259);
       } else {
           ViewUtils.showMessage(holder.itemView, getString(R.string.text_event_not_authorized), false);
       }
   }


   @Override
   public void onPause() {
       Log2.debug("FragmentInvites", "onPause");
       super.onPause();
   }

   @Override
   public void onResume() {
       super.onResume();
       Log2.debug("FragmentInvites", "onResume");
   }

    /**
     * Sub classes should implement to init a specific adapter
     */
    @Override
    protected void createAdapter(){
        adapter = new ScheduleAdapter(items, this);
    }
}
