package com.stream.mrt.engine.model;

import java.util.TreeMap;

/**
 * Stand-in for the MRT engine SDK's slice group (no registry serves it): a block's slices by seq.
 */
public class MrtSliceGroup {
    private final TreeMap<Integer, MrtSlice> mSlices = new TreeMap<>();

    public synchronized void add(MrtSlice slice) {
        mSlices.put(slice.seq, slice);
    }

    public synchronized MrtSlice[] getSliceTreeMap() {
        return mSlices.values().toArray(new MrtSlice[0]);
    }
}
