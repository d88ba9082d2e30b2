/*
 * Holds one freehand stroke: a colour fixed at construction and the points appended in drawing
 * order.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.graffiti;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of points drawn in one colour; getPoints returns the live list, so callers can
 * add to it directly.
 */
public class GraffitiStroke {
    private List<PointF> points;
    private int color = 0;

    public GraffitiStroke(int color) {
        points = new ArrayList<>();
        this.color = color;
    }

    public List<PointF> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }


    /**
     * Duplicates are kept, and the PointF object itself is stored, so changing it later also
     * changes the stroke.
     */
    public void addPoint(PointF pointF) {
        points.add(pointF);
    }

}
