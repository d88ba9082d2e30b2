// Stand-in for the privacy-compliance proxy library: the proxied calls go straight to the platform.
package com.yl.lib.privacy_proxy;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

public final class PrivacyProxyResolver {
    private PrivacyProxyResolver() {
    }

    public static final class Proxy {
        private Proxy() {
        }

        public static Uri insert(ContentResolver resolver, Uri uri, ContentValues values) {
            return resolver.insert(uri, values);
        }
    }
}
