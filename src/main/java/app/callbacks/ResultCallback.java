package app.callbacks;

/**
 * Outcome of one upload: the rows it carried are marked sent on success and released on failure.
 */
public interface ResultCallback {

    void onSuccess();

    void onFailure();
}
