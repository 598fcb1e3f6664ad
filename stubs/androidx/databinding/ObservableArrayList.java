// Stand-in for androidx.databinding.ObservableArrayList (databinding-runtime, not served): an
// ArrayList that tells its list callbacks of every change.
package androidx.databinding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ObservableArrayList<T> extends ArrayList<T> implements ObservableList<T> {
    private transient List<OnListChangedCallback> mListeners = new ArrayList<>();

    @Override
    public void addOnListChangedCallback(OnListChangedCallback listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeOnListChangedCallback(OnListChangedCallback listener) {
        mListeners.remove(listener);
    }

    @Override
    public boolean add(T object) {
        super.add(object);
        notifyAdd(size() - 1, 1);
        return true;
    }

    @Override
    public void add(int index, T object) {
        super.add(index, object);
        notifyAdd(index, 1);
    }

    /**
     * addAll(index, collection) and removeRange are not overridden here, so they change the list
     * without notifying, while the library class reports both.
     */
    @Override
    public boolean addAll(Collection<? extends T> collection) {
        int oldSize = size();
        boolean added = super.addAll(collection);
        if (added) {
            notifyAdd(oldSize, size() - oldSize);
        }
        return added;
    }

    @Override
    public void clear() {
        int oldSize = size();
        super.clear();
        if (oldSize != 0) {
            for (OnListChangedCallback l : new ArrayList<>(mListeners)) {
                l.onItemRangeRemoved(this, 0, oldSize);
            }
        }
    }

    @Override
    public T remove(int index) {
        T val = super.remove(index);
        for (OnListChangedCallback l : new ArrayList<>(mListeners)) {
            l.onItemRangeRemoved(this, index, 1);
        }
        return val;
    }

    @Override
    public boolean remove(Object object) {
        int index = indexOf(object);
        if (index >= 0) {
            remove(index);
            return true;
        }
        return false;
    }

    @Override
    public T set(int index, T object) {
        T val = super.set(index, object);
        for (OnListChangedCallback l : new ArrayList<>(mListeners)) {
            l.onItemRangeChanged(this, index, 1);
        }
        return val;
    }

    private void notifyAdd(int start, int count) {
        for (OnListChangedCallback l : new ArrayList<>(mListeners)) {
            l.onItemRangeInserted(this, start, count);
        }
    }
}
