/*
 * Collects elements into a growable array and passes that same array, not a copy, to a FixedList
 * on build. copyOnWrite then makes the next growth or write clone the array first, so the built
 * list is left unchanged.
 */
package app.collect;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public final class ElementBuilder extends CollectionBuilder {
    public boolean copyOnWrite;
    public Object[] elements;
    public int size;

    public ElementBuilder() {
        this.elements = new Object[4];
        this.size = 0;
    }

    public final void add(Object obj) {
        // Throws NullPointerException for a null element before anything is stored.
        obj.getClass();
        ensureCapacity(this.size + 1);
        Object[] objArr = this.elements;
        int i = this.size;
        this.size = i + 1;
        objArr[i] = obj;
    }

    public final void addAll(Collection collection) {
        if (collection instanceof Collection) {
            // Grows once for the whole collection; a CopyableCollection then copies straight into
            // elements and returns the new size.
            ensureCapacity(collection.size() + this.size);
            if (collection instanceof CopyableCollection) {
                this.size = ((CopyableCollection) collection).copyInto(this.size, this.elements);
                return;
            }
        }
        Iterator it = collection.iterator();
        while (it.hasNext()) {
            add(it.next());
        }
    }

    public final void ensureCapacity(int n) {
        Object[] objArr = this.elements;
        int length = objArr.length;
        if (length < n) {
            int i = length + (length >> 1) + 1;
            if (i < n) {
                // Falls back to twice the highest power of two below n: from length 4 with n 20, 7
                // is too small, highestOneBit(19) is 16, so capacity becomes 32.
                int highestOneBit = Integer.highestOneBit(n - 1);
                i = highestOneBit + highestOneBit;
            }
            // A negative capacity means the growth overflowed, so the array is capped at
            // Integer.MAX_VALUE.
            this.elements = Arrays.copyOf(objArr, i < 0 ? Integer.MAX_VALUE : i);
            this.copyOnWrite = false;
        } else if (this.copyOnWrite) {
            this.elements = objArr.clone();
            this.copyOnWrite = false;
        }
    }

    public final FixedList build() {
        this.copyOnWrite = true;
        SequenceIterator emptyIterator = ImmutableSequence.EMPTY_ITERATOR;
        return this.size == 0 ? FixedList.EMPTY : new FixedList(this.size, this.elements);
    }
}
