/*
 * Holds the shared keys and flag values that carry picker settings and results between the
 * builders, Piston's result readers and the picker activity, so both sides must use these same
 * names.
 */
package com.qualator.lib.piston;

/**
 * 常量管理类
 */

public final class PistonConstants {

    /**
     * Stored by SelectionBuilder.compress in place of a width or height of zero or less.
     */
    public static final int UNDEFINED_SIZE = -1;

    /**
     * Edit options are bit flags combined with |: CROP is 1, DRAWING 2, TEXT 4 and SHAPES 8, so
     * CROP | TEXT is 5 and ALL is 15. A single flag is tested with (options & OPTION_TEXT) != 0,
     * and NONE clears every flag.
     */
    public static final int OPTION_NONE    = 0;
    public static final int OPTION_CROP    = 1 << 0;
    public static final int OPTION_DRAWING = 1 << 1;
    public static final int OPTION_TEXT    = 1 << 2;
    public static final int OPTION_SHAPES  = 1 << 3;
    public static final int OPTION_ALL     = OPTION_CROP | OPTION_DRAWING | OPTION_TEXT | OPTION_SHAPES;

    /**
     * Result extra keys that Piston.forChoosePath, forChooseFiles and forChooseSrc read from the
     * returned intent.
     */
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";
    public static final String EXTRA_RESULT_SELECTION_FILE = "extra_result_selection_file";

    public static final String EXTRA_RAW_FILE_ITEM   = "extra_raw_file_item";
    public static final String EXTRA_URI_LIST        = "extra_uri_list";
    public static final String EXTRA_PATH_LIST       = "extra_path_list";
    public static final String EXTRA_EDITED_FILE_PATH = "extra_edited_file_path";
    public static final String EXTRA_CURRENT_ITEM    = "extra_current_item";

    public static final String EXTRA_EDIT_OPTIONS = "extra_edit_options";
    public static final String EXTRA_SPAN_COUNT = "extra_span_count";
    public static final String EXTRA_RESULT_SRC = "extra_result_src";
    public static final String EXTRA_RESULT_SRC_CAMERA = "extra_result_src_camera";
    public static final String EXTRA_RESULT_SRC_ALBUM = "extra_result_src_album";


    /**
     * Keys under which SelectionBuilder stores each option in the Bundle that becomes the launch
     * intent's extras.
     */
    public static final String STATE_CAPTURE           = "state_capture";
    public static final String STATE_COUNTABLE         = "state_countable";
    public static final String STATE_MAX_SELECTABLE    = "state_max_selectable";
    public static final String STATE_AVATAR_MODE       = "state_avatar_mode";
    public static final String STATE_SELECT_TIP        = "state_select_tip";
    public static final String STATE_IMG_MODE          = "state_img_mode";
    public static final String STATE_VIDEO_MODE        = "state_video_capture";
    public static final String STATE_GIF_TAG           = "state_gif_tag";
    public static final String STATE_GIF_LIMIT         = "state_gif_limit";
    public static final String STATE_PATH_CHECK        = "state_path_check";
    public static final String STATE_COMPRESS_WIDTH       = "state_compress_width";
    public static final String STATE_COMPRESS_HEIGHT      = "state_compress_height";
    public static final String STATE_COMPRESS_QUALITY     = "state_compress_quality";

    public static final int MSG_EDIT_DONE = 1350;
}
