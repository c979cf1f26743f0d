// Stand-in for HoloGraphLibrary's PieGraph: a small view that draws its slices as a ring and
// reports taps on a slice.
package com.echo.holographlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws the slices as a ring, clockwise from the top, each in proportion to its value. The ring
 * fills the smaller side of the view and is thickness pixels wide.
 */
public class PieGraph extends View {
    public interface OnSliceClickedListener {
        void onClick(int index);
    }

    private final ArrayList<PieSlice> slices = new ArrayList<PieSlice>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int thickness = 50;
    private OnSliceClickedListener listener;

    public PieGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void addSlice(PieSlice slice) {
        slices.add(slice);
        invalidate();
    }

    public void removeSlices() {
        slices.clear();
        invalidate();
    }

    public PieSlice getSlice(int index) {
        return slices.get(index);
    }

    public void setThickness(int thickness) {
        this.thickness = thickness;
        invalidate();
    }

    public void setOnSliceClickedListener(OnSliceClickedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float total = total();
        float radius = radius();
        if (total <= 0 || radius <= 0) return;

        // The stroke is centred on the oval, so the oval sits half a thickness inside the edge.
        float half = thickness / 2f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        oval.set(cx - radius + half, cy - radius + half, cx + radius - half, cy + radius - half);
        paint.setStrokeWidth(thickness);

        float start = -90f;
        for (PieSlice slice : slices) {
            float sweep = 360f * slice.getValue() / total;
            paint.setColor(slice.getColor());
            canvas.drawArc(oval, start, sweep, false, paint);
            start += sweep;
        }
    }

    /**
     * A tap that ends inside the ring calls the listener with the index of the slice under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) return super.onTouchEvent(event);
        // ACTION_DOWN must be accepted, or the ACTION_UP never arrives.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int index = sliceAt(event.getX(), event.getY());
            if (index >= 0) listener.onClick(index);
        }
        return true;
    }

    private int sliceAt(float x, float y) {
        float total = total();
        float radius = radius();
        if (total <= 0 || radius <= 0) return -1;

        double dx = x - getWidth() / 2f;
        double dy = y - getHeight() / 2f;
        double distance = Math.hypot(dx, dy);
        if (distance > radius || distance < radius - thickness) return -1;

        // Screen y grows downwards, so atan2 runs clockwise from three o'clock like drawArc.
        // Adding 90 measures from the top, where the first slice starts.
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90d + 360d) % 360d;
        double end = 0;
        for (int i = 0; i < slices.size(); i++) {
            end += 360d * slices.get(i).getValue() / total;
            if (angle < end) return i;
        }
        return -1;
    }

    private float total() {
        float total = 0;
        for (PieSlice slice : slices) total += slice.getValue();
        return total;
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }
}
