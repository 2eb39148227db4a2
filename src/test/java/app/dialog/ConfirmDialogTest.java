package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.feelmatic.trial.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    public static class TargetFragment extends Fragment {
        final List<String> results = new ArrayList<>();

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            results.add(requestCode + ":" + resultCode + ":" + data.getIntExtra("item_index", -1));
        }
    }

    private ConfirmDialog show(TargetFragment target, int requestCode) {
        ConfirmDialog dialog = ConfirmDialog.newInstance(R.string.dialog_delete_project_title,
                R.string.dialog_delete_project_message, R.string.delete, R.string.cancel);
        dialog.putArgument("item_index", 4);
        dialog.showForResult(target, requestCode);
        target.getParentFragmentManager().executePendingTransactions();
        return dialog;
    }

    @Test
    public void deliversPositiveAndCancelResultsToItsTarget() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TargetFragment target = new TargetFragment();
        activity.getSupportFragmentManager().beginTransaction().add(target, "target").commitNow();
        List<String> clicks = new ArrayList<>();

        ConfirmDialog confirm = show(target, 1202);
        confirm.setPositiveClickListener(v -> clicks.add("positive"));
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ConfirmDialog cancelled = show(target, 1203);
        cancelled.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("1202:" + Activity.RESULT_OK + ":4", "1203:" + Activity.RESULT_CANCELED + ":4"), target.results);
        assertEquals(List.of("positive"), clicks);
        assertEquals(List.of(target), activity.getSupportFragmentManager().getFragments());
    }
}
