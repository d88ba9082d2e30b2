package com.qualator.lib.piston.internal.ui.widget.edit.path;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of points under one id; getPoints returns the live list, so callers can add to
 * it directly.
 */
public class PointPath {
    private List<PointF> points;
    private int id = 0;

    public PointPath(int id) {
        points = new ArrayList<>();
        this.id = id;
    }

    public List<PointF> getPoints() {
        return points;
    }

    public int getId() {
        return id;
    }


    public void addPoint(PointF pointF) {
        points.add(pointF);
    }

}
