// Stand-in for the image loading library: told on the main thread how a load ended.
package com.qualator.lib.imagehunter.interfaces;

import com.qualator.lib.imagehunter.Origin;

public interface IListener {
    void onLoadSucceed(Object model, Object result, Origin origin);

    void onLoadFailed(Object model, Exception e);
}
