/*
 * Stand-in for the support library's ArraySet, which no registry serves: a Set handed on to the
 * framework's android.util.ArraySet, which is final.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {
    private final android.util.ArraySet<E> set = new android.util.ArraySet<>();

    @Override
    public boolean add(E value) {
        return this.set.add(value);
    }

    @Override
    public boolean remove(Object value) {
        return this.set.remove(value);
    }

    @Override
    public boolean contains(Object value) {
        return this.set.contains(value);
    }

    @Override
    public Iterator<E> iterator() {
        return this.set.iterator();
    }

    @Override
    public int size() {
        return this.set.size();
    }
}
