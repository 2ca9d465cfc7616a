/*
 * Set view of a CompactHashMap's entries that reads and changes that map directly and keeps no
 * data of its own. Whenever backingMap.p() returns a map, contains, iterator and remove forward to
 * that map's entry set; otherwise they work on CompactHashMap's arrays through its static helpers.
 * size and clear always defer to the backing map.
 */
package unnamed;

import com.google.android.gms.internal.mlkit_vision_barcode.zzam;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.CheckForNull;

public final class CompactHashMapEntrySet extends AbstractSet {
    public final CompactHashMap backingMap;

    public CompactHashMapEntrySet(CompactHashMap compactHashMap) {
        this.backingMap = compactHashMap;
    }

    @Override
    public final void clear() {
        this.backingMap.clear();
    }

    @Override
    public final boolean contains(@CheckForNull Object obj) {
        int index;
        // A non-null delegate map takes over all lookups.
        Map delegate = this.backingMap.p();
        if (delegate != null) {
            return delegate.entrySet().contains(obj);
        }
        // An object that is not a Map.Entry is never a member. For an entry, the key must resolve
        // to an index other than -1, and the value stored there must match the entry's value under
        // zzam.zza.
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            Object key = entry.getKey();
            index = CompactHashMap.g(this.backingMap, key);
            if (index == -1 || !zzam.zza(CompactHashMap.n(this.backingMap, index), entry.getValue())) {
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public final Iterator iterator() {
        CompactHashMap compactHashMap = this.backingMap;
        Map delegate = compactHashMap.p();
        // Entries come from the delegate's iterator when a delegate exists, otherwise from a
        // CompactHashMapEntryIterator over the map.
        return delegate != null ? delegate.entrySet().iterator() : new CompactHashMapEntryIterator(compactHashMap);
    }

    @Override
    public final boolean remove(@CheckForNull Object obj) {
        int index;
        Map delegate = this.backingMap.p();
        if (delegate != null) {
            return delegate.entrySet().remove(obj);
        }
        if (obj instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) obj;
            CompactHashMap compactHashMap = this.backingMap;
            // When u() is true, nothing is searched and the removal reports false.
            if (compactHashMap.u()) {
                return false;
            }
            int mask = CompactHashMap.h(compactHashMap);
            // Key and value both go to CompactHashing.b along with the mask and four of the map's
            // internals; -1 means there is nothing to remove.
            index = CompactHashing.b(entry.getKey(), entry.getValue(), mask, CompactHashMap.o(this.backingMap), CompactHashMap.v(this.backingMap), CompactHashMap.w(this.backingMap), CompactHashMap.x(this.backingMap));
            if (index != -1) {
                // After a match, t removes the slot at index using the same mask, and f and r are
                // called on the map before true is returned.
                this.backingMap.t(index, mask);
                CompactHashMap.f(this.backingMap);
                this.backingMap.r();
                return true;
            }
        }
        return false;
    }

    @Override
    public final int size() {
        return this.backingMap.size();
    }
}
