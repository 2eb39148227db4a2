package app.util2;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps titles and descriptions to plain text: drops emoji (characters outside the basic plane, the symbol and
 * dingbat blocks, their joiner and variation selector) and control characters other than the line break.
 */
public class CharacterFilter implements InputFilter {

    protected boolean isAllowed(char c) {
        if (c == '\n') {
            return true;
        }
        return !Character.isISOControl(c) && !Character.isSurrogate(c)
                && !(c >= '\u2600' && c <= '\u27BF') && c != '\u200D' && c != '\uFE0F';
    }

    // null (accept as typed) when every character is allowed, else the allowed ones.
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!isAllowed(c)) {
                if (kept == null) {
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        return kept;
    }
}
