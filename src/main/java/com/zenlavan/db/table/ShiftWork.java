/*
 * Holds one shift's in and out values as strings plus whole extra hours, with an id that only
 * setId fills in.
 */
package com.zenlavan.db.table;

public class ShiftWork {

    public static final String UNMARKED = "...";

    /**
     * Not set by the constructor, so it reads 0 until setId is called.
     */
    private int id;
    private String shiftIn;
    private String shiftOut;
    /** Hour extra of this shift work */
    private int hsExtra;

    /**
     * shiftIn and shiftOut are stored as given; no time format or null check is applied.
     */
    public ShiftWork(String shiftIn, String shiftOut, int hsExtra) {
        this.shiftIn = shiftIn;
        this.shiftOut = shiftOut;
        this.hsExtra = hsExtra;
    }

    // *********************
    // getter and setters
    // *********************
    public String getShiftIn() {
        return this.shiftIn;
    }

    public void setShiftIn(String shiftIn) {
        this.shiftIn = shiftIn;
    }

    public String getShiftOut() {
        return this.shiftOut;
    }

    public void setShiftOut(String shiftOut) {
        this.shiftOut = shiftOut;
    }

    public int getHsExtra() {
        return this.hsExtra;
    }

    public void setHsExtra(int hsExtra) {
        this.hsExtra = hsExtra;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

}
