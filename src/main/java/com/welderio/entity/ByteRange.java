package com.welderio.entity;

/**
 * Two byte positions. As a part of a file: its index, first and last byte. As a speed sample:
 * the downloaded byte count at the previous tick and now.
 */
public class ByteRange {
    private long start;
    private long end;
    private int index;

    public ByteRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public long getPrevious() {
        return start;
    }

    public void setPrevious(long previous) {
        this.start = previous;
    }

    public long getCurrent() {
        return end;
    }

    public void setCurrent(long current) {
        this.end = current;
    }
}
