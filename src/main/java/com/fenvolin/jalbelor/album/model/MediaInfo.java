/*
 * Extends ImgInfo with media fields: a type, a local path, a video flag and id, a face URL, and an
 * audit status, with VIDEO_STATUS codes 0 to 4 declared alongside.
 */
package com.fenvolin.jalbelor.album.model;

import com.fenvolin.jalbelor.base.model.ImgInfo;

public class MediaInfo extends ImgInfo {
    public static final int VIDEO_STATUS_AUDITING = 0;
    public static final int VIDEO_STATUS_PASSED = 1;
    public static final int VIDEO_STATUS_REJECTED = 2;
    public static final int VIDEO_STATUS_RETRY = 3;
    public static final int VIDEO_STATUS_DELETED = 4;

    public int type;
    public String localPath;
    public boolean isVideo;
    public String videoId;
    public int auditStatus;
    public String faceUrl;
}
