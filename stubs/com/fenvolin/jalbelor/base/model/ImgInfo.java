// Stand-in for the host's image model: the fields the album screens read and write (fastjson maps
// the public fields).
package com.fenvolin.jalbelor.base.model;

public class ImgInfo {
    /** The image shown in the grid. */
    public String mAddress;
    /** The image shown full size. */
    public String mBigPicAddress;
    /** 0: a network image, 1: a local file. */
    public int mImgType;
    public String mWidth;
    public String mHeight;
    public String mExt;
}
