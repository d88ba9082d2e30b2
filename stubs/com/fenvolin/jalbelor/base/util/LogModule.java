// Stand-in for the host's statistics modules.
package com.fenvolin.jalbelor.base.util;

public enum LogModule {
    ALBUM
}
