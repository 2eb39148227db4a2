package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.feelmatic.trial.R;
import com.squareup.moshi.Moshi;
import com.weldavia.client.model.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import app.audio.AppBootstrap;
import app.audio.ChangeState;
import app.index.UserIndex;
import app.recycler2.EmptyMessageAdapter;
import app.ui.adapter.TeamAdapter;
import app.user.fragments.TeamFragment;

@RunWith(RobolectricTestRunner.class)
public class BaseListFragmentTest {

    private static String textOf(RecyclerView list, int position, int id) {
        list.measure(1080, 1920);
        list.layout(0, 0, 1080, 1920);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void teamsListShowsItsEmptyStateThenTheTeamsOnceTheyChanged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (UserIndex.getInstance() != null) {
            AppBootstrap.shutdown(); // a session another test left open
        }
        UserIndex.create(app, "u-ann").addUser("u-ann", "Ann", "Lee");

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        TeamFragment teams = (TeamFragment) TeamFragment.newInstance();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, teams).commitNow();
        RecyclerView list = teams.getView().findViewById(R.id.recycler_view);

        assertTrue(list.getAdapter() instanceof EmptyMessageAdapter);
        assertEquals(app.getString(R.string.empty_team_message), textOf(list, 0, R.id.title));

        // a users sync brings Ann's teams
        Contact ann = new Moshi.Builder().build().adapter(Contact.class).fromJson(
                "{\"uid\":\"u-ann\",\"name\":\"Ann Lee\",\"profile\":{\"teams\":[{\"id\":1,\"name\":\"Red\"},{\"id\":2,\"name\":\"Blue\"}]}}");
        UserIndex.getInstance().refreshContacts(List.of(ann));
        ChangeState.teamsChanged = true;
        host.pause().resume();

        assertTrue(list.getAdapter() instanceof TeamAdapter);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Blue", textOf(list, 1, R.id.team_name));
    }

    @After
    public void closeUsers() {
        UserIndex.getInstance().release();
    }
}
