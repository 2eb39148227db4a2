package display;

import android.text.InputFilter;
import android.text.Spanned;

/** Keeps a text to maxLines lines: an insertion is cut before the line break that would start one line too many. */
public class LineLimitFilter implements InputFilter {
    private final int maxLines;

    public LineLimitFilter(int maxLines) {
        this.maxLines = maxLines;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int breaks = 0;
        for (int i = 0; i < dest.length(); i++) {
            if ((i < dstart || i >= dend) && dest.charAt(i) == '\n') {
                breaks++;
            }
        }
        for (int i = start; i < end; i++) {
            if (source.charAt(i) == '\n' && ++breaks >= maxLines) {
                return source.subSequence(start, i);
            }
        }
        return null;
    }
}
