/*
 * Point-in-polygon test for a closed lasso: the constructor copies the vertex coordinates into
 * parallel arrays, and contains applies the even-odd rule.
 */
package com.qualator.lib.piston.internal.ui.widget.edit.sticker;

import android.graphics.PointF;
import android.util.Log;

import java.util.List;

public class Lasso {
    private int vertexCount;
    private float[] xs;
    private float[] ys;


    public Lasso(List<PointF> vertices)
    {
        vertexCount = vertices.size();
        xs = new float[vertexCount];
        ys = new float[vertexCount];
        for (int idx = 0; idx < vertexCount; idx++)
        {
            xs[idx] =vertices.get(idx).x;
            ys[idx] = vertices.get(idx).y;
        }
        Log.d("lasso","lasso size:"+vertexCount);
    }


    // even-odd ray casting test
    public boolean contains(float x, float y)
    {
        boolean retVal = false;
        int i, j;
        // j trails i, so each pass tests the edge from j to i, starting with the closing edge from
        // last to first. The division runs only when y lies between the edge's ends, so their ys
        // differ. An empty lasso returns false.
        for (i = 0, j = vertexCount - 1; i < vertexCount; j = i++)
        {
            if (((ys[i] < y && ys[j] >= y)
                    || (ys[j] < y && ys[i] >= y))
                    && (xs[i] + (y - ys[i])/(ys[j] - ys[i])*(xs[j] - xs[i]) < x))
            {
                // invert
                retVal = !retVal;
            }
        }

        return retVal;
    }
}
