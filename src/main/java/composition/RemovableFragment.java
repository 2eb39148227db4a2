package composition;

/** A piece of a track that can be taken out of its composition. */
public interface RemovableFragment {
    void remove();
}
