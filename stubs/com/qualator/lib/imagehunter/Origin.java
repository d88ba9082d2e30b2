// Stand-in for the image loading library: where a delivered image came from.
package com.qualator.lib.imagehunter;

public enum Origin {
    MEMORY, LOCAL, NETWORK
}
