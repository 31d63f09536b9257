/* Stand-in for the maker's com.calnolio.base collection API (see README): only what the objectbase calls. */
package com.calnolio.base.collection._impl;

import com.calnolio.base.collection.list.IIntList;
import com.calnolio.base.collection.list.IIntListBuilder;
import com.calnolio.base.collection.list.IList;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.set.ISet;
import com.calnolio.base.collection.set.ISetBuilder;

import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.list.mutable.primitive.IntArrayList;
import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.eclipse.collections.impl.set.mutable.UnifiedSet;

/** The builders of the immutable collections; build() returns a copy of what was injected so far. */
public final class Builders {
    private Builders() {
    }

    /** Builds an immutable list in inject order. */
    public static final class ListBuilder<E> implements IListBuilder<E> {
        private final FastList<E> items = FastList.newList();

        @Override
        public IListBuilder<E> inject(E element) {
            items.add(Support.checked(element));
            return this;
        }

        @Override
        public IListBuilder<E> inject(E first, E second) {
            return inject(first).inject(second);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        public IList<E> build() {
            return IListImpl.owning(FastList.newList(items));
        }
    }

    /** Builds an immutable int list in inject order. */
    public static final class IntListBuilder implements IIntListBuilder {
        private final IntArrayList items = new IntArrayList();

        @Override
        public IIntListBuilder inject(int value) {
            items.add(value);
            return this;
        }

        @Override
        public IIntList build() {
            return IIntListImpl.of(items.toArray());
        }
    }

    /** Builds an immutable set; duplicates are dropped. */
    public static final class SetBuilder<E> implements ISetBuilder<E> {
        private final UnifiedSet<E> items = UnifiedSet.newSet();

        @Override
        public ISetBuilder<E> inject(E element) {
            items.add(Support.checked(element));
            return this;
        }

        @Override
        public ISet<E> build() {
            return ISetImpl.owning(UnifiedSet.newSet(items));
        }
    }

    /** Builds an immutable map; keys must not repeat. */
    public static final class MapBuilder<K, V> implements IMapBuilder<K, V> {
        private final UnifiedMap<K, V> items = UnifiedMap.newMap();

        @Override
        public IMapBuilder<K, V> inject(K key, V value) {
            IMapImpl.putNew(items, key, value);
            return this;
        }

        @Override
        public IMap<K, V> build() {
            return IMapImpl.owning(UnifiedMap.newMap(items));
        }
    }
}
