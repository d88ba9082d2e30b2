// Stand-in for the image loading library: the pixel format to decode into.
package com.qualator.lib.imagehunter;

public enum Format {
    RGB_565, ARGB_8888
}
