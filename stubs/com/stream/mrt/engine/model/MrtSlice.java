package com.stream.mrt.engine.model;

/**
 * Stand-in for the MRT engine SDK's slice (no registry serves it): one piece of a block's bytes.
 */
public class MrtSlice {
    public int seq;
    public byte[] data;

    public MrtSlice(int seq, byte[] data) {
        this.seq = seq;
        this.data = data;
    }
}
