// Stand-in for androidx.databinding.ObservableField (databinding-runtime, not served).
package androidx.databinding;

/**
 * Lacks the library's dependency-Observable constructor.
 */
public class ObservableField<T> extends BaseObservable {
    private T mValue;

    public ObservableField() {
    }

    public ObservableField(T value) {
        mValue = value;
    }

    public T get() {
        return mValue;
    }

    public void set(T value) {
        if (value != mValue) {
            mValue = value;
            notifyChange();
        }
    }
}
