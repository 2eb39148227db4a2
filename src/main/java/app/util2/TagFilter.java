package app.util2;

/** Tags: letters and digits, separated by spaces or commas, with '#', '-' and '_'. */
public class TagFilter extends CharacterFilter {

    @Override
    protected boolean isAllowed(char c) {
        return Character.isLetterOrDigit(c) || c == ' ' || c == ',' || c == '#' || c == '-' || c == '_';
    }
}
