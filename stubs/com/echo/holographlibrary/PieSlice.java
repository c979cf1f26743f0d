// Stand-in for HoloGraphLibrary's PieSlice: one slice of a PieGraph (title, colour, value).
package com.echo.holographlibrary;

/**
 * One slice of a PieGraph. Its share of the ring is its value over the sum of all values.
 */
public class PieSlice {
    private String title;
    private int color;
    private float value;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
