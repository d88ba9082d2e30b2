// Stand-in for the privacy-compliance proxy library: the proxied calls go straight to the platform.
package com.yl.lib.privacy_proxy;

import android.os.Environment;

import java.io.File;

public final class PrivacyProxyCall {
    private PrivacyProxyCall() {
    }

    public static final class Proxy {
        private Proxy() {
        }

        public static File getExternalStorageDirectory() {
            return Environment.getExternalStorageDirectory();
        }
    }
}
