/*
 * Shows a list of announcements, each as its text followed by a smaller grey relative time, plus
 * the author's picture. The adapter only supplies its row layout and holder to SwipeableAdapter.
 * The holder binds each model and reports taps on the picture to the shared selection listener,
 * together with the picture's id and the row position.
 */
package app.ui.adapter;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.audio.FeatureFlags;
import app.recycler.SwipeableAdapter;
import app.recycler2.ChipSelection;
import com.feelmatic.trial.R;
import com.weldavia.client.model.Announce;
import com.weldavia.client.model.Contact;
import com.weldavia.util.GlideUtils;

import java.util.List;

public class NoticeAdapter extends SwipeableAdapter
{
    public NoticeAdapter (List models, ChipSelection.ChipSelectionListener listener)
    {
        super(models, listener);
    }

    @Override
    protected int getItemLayout ()
    {
        return R.layout.item_notice;
    }

    @Override
    protected NoticeViewHolder createViewHolder (View v)
    {
        return new NoticeViewHolder(v);
    }

    private class NoticeViewHolder extends ChipSelection.EffectItem
    {
        private TextView noticeText;
        private ImageView userPicture;

        public NoticeViewHolder (View itemView)
        {
            super(itemView);

            noticeText = itemView.findViewById(R.id.notice_text);
            userPicture = itemView.findViewById(R.id.user_picture);

            // Taps are forwarded with R.id.user_picture as the action id, so the listener can tell
            // which view was tapped.
            userPicture.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick (View v)
                {
                    listener.onItemAction(NoticeViewHolder.this, R.id.user_picture, getAdapterPosition());
                }
            });
        }

        @Override
        public void bindData (Object model)
        {
            // Every model in this adapter's list must be an Announce, or this cast fails.
            bindAnnounce( (Announce) model);
        }

        public void bindAnnounce (final Announce announce)
        {
            SpannableString text = new SpannableString(announce.getText());

            SpannableString date = new SpannableString(DateUtils.getRelativeTimeSpanString(announce.getTime()));
            // The colour and size spans cover the date string only, so the notice text keeps its
            // default style.
            date.setSpan(new ForegroundColorSpan(ContextCompat.getColor(itemView.getContext(), R.color.color_cool_grey)),
                         0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            date.setSpan(new RelativeSizeSpan(0.85714287f), 0, date.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Two spaces separate the text from the date, and the builder keeps each part's spans.
            builder.append(text).append(new SpannableString("  ")).append(date);

            noticeText.setText(builder);

            Contact user = announce.getUser();
            // An announcement without a user passes a null picture to GlideUtils.
            String picture = user != null ? user.getPicture() : null;
            GlideUtils.loadPicture(FeatureFlags.ServerUrls.pictureBaseUrl, picture, userPicture);
        }
    }
}
