/*
 * Abstract collection view whose clear, isEmpty and size act on the map that backingMap() returns.
 * Bulk removal first tries a general path and, if that throws UnsupportedOperationException,
 * retries a narrower one: removeAll hands the iterator to zzcy.c, and retainAll keeps only the
 * keys of entries this view contains.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_barcode.zzcy;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.CheckForNull;

public abstract class MapBackedCollection extends MapViewCollection {
    public abstract Map backingMap();

    @Override
    public final void clear() {
        backingMap().clear();
    }

    @Override
    public abstract boolean contains(@CheckForNull Object obj);

    @Override
    public final boolean isEmpty() {
        return backingMap().isEmpty();
    }

    @Override
    public final boolean removeAll(Collection collection) {
        Objects.requireNonNull(collection);
        try {
            // zzcy.b is tried first; its UnsupportedOperationException sends the call to the
            // iterator-based zzcy.c.
            return zzcy.b(this, collection);
        } catch (UnsupportedOperationException unused) {
            return zzcy.c(this, collection.iterator());
        }
    }

    @Override
    public final boolean retainAll(Collection collection) {
        Objects.requireNonNull(collection);
        try {
            return super.retainAll(collection);
        } catch (UnsupportedOperationException unused) {
            // Size the key set so the expected keys fit without rehashing.
            int size = collection.size();
            // Small sizes grow by one, and larger ones are divided by HashSet's default 0.75 load
            // factor: 12 expected keys give 12 / 0.75 + 1 = 17.
            if (size < 3) {
                CollectionPreconditions.checkNonnegative(size, "expectedSize");
                size++;
            } else if (size < 1073741824) {
                size = (int) (size / 0.75f + 1.0f);
            } else {
                size = Integer.MAX_VALUE;
            }
            Set keys = new HashSet(size);
            for (Object element : collection) {
                // Only Map.Entry elements that this view contains add their keys.
                if (contains(element) && element instanceof Map.Entry) {
                    keys.add(((Map.Entry) element).getKey());
                }
            }
            // The cast needs backingMap() to be a KeySetDelegatingMap; retaining the collected
            // keys there drops every entry whose key was not collected.
            return ((KeySetDelegatingMap) backingMap()).delegate.zzq().retainAll(keys);
        }
    }

    @Override
    public final int size() {
        return backingMap().size();
    }
}
