package com.mm.live.player.catchup.util;

import androidx.collection.CircularArray;

/**
 * A circular array that drops its oldest element once capacity elements are held; index 0 is the
 * oldest.
 */
public class FixedSizeCircularArray<T> {
    private int mCapacity;
    private CircularArray<T> mArray;

    public FixedSizeCircularArray(int capacity) {
        mCapacity = capacity;
        // CircularArray rounds its capacity up to a power of two and grows when full, so the size
        // limit is enforced here by count.
        mArray = new CircularArray<>(capacity);
    }

    public synchronized void add(T item) {
        // At capacity the oldest goes first: capacity 3 holding a,b,c then add(d) holds b,c,d.
        if (mArray.size() >= mCapacity) {
            mArray.popFirst();
        }
        mArray.addLast(item);
    }

    public synchronized int size() {
        return mArray.size();
    }

    public synchronized T get(int i) {
        return mArray.get(i);
    }
}
