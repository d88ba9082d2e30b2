// Stand-in for the host's network library: the answer of a request, told on the main thread.
package com.fenvolin.jalbelor.network;

import com.fenvolin.jalbelor.network.api.IRequestError;

public interface Callback {

    interface CommonCallback<T> {
        void onSuccess(T result);

        void onFail(IRequestError error);

        /** After onSuccess or onFail. */
        void onFinished();

        void onCancel();
    }
}
