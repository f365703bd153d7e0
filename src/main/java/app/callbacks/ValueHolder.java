package app.callbacks;

/**
 * Holds the last value handed in and passes each one on to {@link #onResult}, which subclasses
 * override to react to it.
 */
public class ValueHolder<T> {

    public T value;

    public void setValue(T value) {
        this.value = value;
        onResult(value);
    }

    public void onResult(T result) {
    }
}
