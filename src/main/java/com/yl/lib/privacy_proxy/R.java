package com.yl.lib.privacy_proxy;

public final class R {
    private R() {
    }

    public static final class id {
        private id() {
        }

        public static final int container = 1090846746;
    }
}
