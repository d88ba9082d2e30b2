package com.qualator.lib.piston;

/**
 * AUTO GENERATED {@link R}
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class R {

    public static final class string {
        private string() {
        }

        public static final int empty_text = 1090977815;
        public static final int error_over_count_default = 1090977820;
        public static final int error_over_quality = 1090977821;
        public static final int error_under_quality = 1090977823;
        public static final int error_gif = 1090977817;
        public static final int error_file_type = 1090977816;
        public static final int permission_request_denied = 1090977836;
        public static final int all_pics = 1090977803;
        public static final int app_name = 1090977804;
        public static final int button_back = 1090977807;
        public static final int button_preview = 1090977809;
        public static final int photo_grid_capture = 1090977837;

        public static final int button_apply = 1090977805;
        public static final int button_apply_default = 1090977806;
        public static final int button_ok = 1090977808;
        public static final int error_no_video_activity = 1090977818;
        public static final int error_over_count = 1090977819;
        public static final int error_type_conflict = 1090977822;

    }

    public static final class xml {
        private xml() {
        }
        public static final int file_paths_private = 1091174400;
    }

    public static final class style {
        private style() {
        }
        public static final int PistonTransparentDialog = 1091043333;

    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_image_edit = 1090912257;

        public static final int activity_image_preview = 1090912258;

        public static final int activity_media_preview = 1090912259;

        public static final int activity_piston = 1090912260;

        public static final int album_list_item = 1090912262;

        public static final int edit_image_view = 1090912269;

        public static final int fragment_item_list_dialog = 1090912270;

        public static final int fragment_media_selection = 1090912271;

        public static final int fragment_preview_item = 1090912272;

        public static final int loading_dialog = 1090912276;

        public static final int media_grid_content = 1090912277;

        public static final int media_grid_item = 1090912278;

        public static final int photo_capture_item = 1090912279;

        public static final int view_add_text_dialog = 1090912281;
    }

    public static final class id {
        private id() {
        }

        public static final int album_cover = 1090846721;

        public static final int album_media_count = 1090846732;

        public static final int album_name = 1090846733;

        public static final int bottom_toolbar = 1090846734;

        public static final int btn_add_text_cancel = 1090846735;

        public static final int btn_add_text_done = 1090846736;

        public static final int btn_done = 1090846738;

        public static final int btn_edit_cancel = 1090846739;

        public static final int btn_edit_done = 1090846740;

        public static final int btn_preview = 1090846741;

        public static final int btn_preview_edit = 1090846742;

        public static final int button_apply = 1090846743;

        public static final int button_back = 1090846744;

        public static final int check_view = 1090846745;

        public static final int container = 1090846746;

        public static final int cv_image_edit_overlay = 1090846751;

        public static final int eiv_edit_background = 1090846753;

        public static final int empty_view = 1090846754;

        public static final int et_add_text_words = 1090846756;

        public static final int fl_edit_bottom_bar = 1090846757;

        public static final int fl_edit_top_bar = 1090846758;

        public static final int fl_image_container = 1090846759;

        public static final int gw_image_edit = 1090846761;

        public static final int ib_crop_cancel = 1090846762;

        public static final int ib_crop_confirm = 1090846763;

        public static final int ib_crop_rotate = 1090846764;

        public static final int ib_del_sticker = 1090846765;

        public static final int ib_edit_brush = 1090846766;

        public static final int ib_edit_crop = 1090846767;

        public static final int ib_edit_text = 1090846768;

        public static final int image_view = 1090846770;

        public static final int img_grid_gif = 1090846772;

        public static final int iv_customItem_icon = 1090846773;

        public static final int iv_edit_undo = 1090846774;

        public static final int iv_preview_loading = 1090846775;

        public static final int list = 1090846776;

        public static final int ll_basic_bottom_bar = 1090846777;

        public static final int ll_crop_bottom_bar = 1090846778;

        public static final int ll_del_sticker_bar = 1090846779;

        public static final int ll_edit_color_selector_bar = 1090846780;

        public static final int loading_message = 1090846781;

        public static final int media_thumbnail = 1090846782;

        public static final int pager = 1090846785;

        public static final int pv_add_text_color = 1090846787;

        public static final int pv_edit_color_selector = 1090846788;

        public static final int rv_media_exhibition = 1090846791;

        public static final int selected_album = 1090846795;

        public static final int tb_piston_title = 1090846796;

        public static final int top_toolbar = 1090846797;

        public static final int tv_del_sticker_text = 1090846798;

        public static final int tv_preview_indicator = 1090846799;

        public static final int video_duration = 1090846800;

        public static final int video_play_button = 1090846802;

        public static final int vp_preview_images = 1090846809;
        public static final int empty_view_content = 1090846755;
        public static final int root = 1090846790;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int action_loading = 1090781184;

        public static final int bg_loading_dialog = 1090781195;

        public static final int ic_arrow_back_black_24dp = 1090781203;

        public static final int ic_camera = 1090781204;

        public static final int ic_close_img = 1090781206;

        public static final int ic_crop = 1090781207;

        public static final int ic_done_img = 1090781208;

        public static final int ic_drop_down = 1090781209;

        public static final int ic_gif = 1090781211;

        public static final int ic_loading = 1090781213;

        public static final int ic_paint_undo = 1090781214;

        public static final int ic_paint_undo_disable = 1090781215;

        public static final int ic_pen = 1090781216;

        public static final int ic_pen_selected = 1090781217;

        public static final int ic_play_circle_outline_white_48dp = 1090781218;

        public static final int ic_rotate_img = 1090781219;

        public static final int ic_sticker_rotate = 1090781220;

        public static final int ic_text = 1090781221;

        public static final int ic_text_delete = 1090781222;

        public static final int ic_text_delete_hover = 1090781223;

        public static final int left_back = 1090781224;

        public static final int loading_placeholder = 1090781225;

        public static final int selector_ic_brush = 1090781226;

        public static final int selector_paint_undo = 1090781227;

        public static final int selector_text_delete = 1090781228;

        public static final int selector_trans = 1090781229;
        public static final int ic_check = 1090781205;
        public static final int ic_empty_holder = 1090781210;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int album_item_height = 1090715649;

        public static final int list_item_spacing = 1090715652;

        public static final int list_item_spacing_half = 1090715653;

        public static final int media_grid_size = 1090715654;

        public static final int media_grid_spacing = 1090715655;
    }

    public static final class color {
        private color() {
        }

        public static final int color_selector_black = 1090650114;
        public static final int color_selector_blue = 1090650115;
        public static final int color_selector_green = 1090650116;
        public static final int color_selector_purple = 1090650117;
        public static final int color_selector_red = 1090650118;
        public static final int color_selector_sb = 1090650119;
        public static final int color_selector_white = 1090650120;
        public static final int color_selector_yellow = 1090650121;
        public static final int item_edit_tint = 1090650126;
        public static final int preview_bottom_size = 1090650127;
        public static final int preview_bottom_toolbar_bg = 1090650128;
        public static final int text_sticker_bg_color = 1090650129;
        public static final int jalbelor_album_dropdown_count_text = 1090650130;
        public static final int jalbelor_album_dropdown_thumbnail_placeholder = 1090650131;
        public static final int jalbelor_album_dropdown_title_text = 1090650132;
        public static final int jalbelor_album_empty_view = 1090650133;
        public static final int jalbelor_album_popup_bg = 1090650134;
        public static final int jalbelor_bottom_toolbar_apply = 1090650135;
        public static final int jalbelor_bottom_toolbar_apply_text = 1090650136;
        public static final int jalbelor_bottom_toolbar_apply_text_disable = 1090650137;
        public static final int jalbelor_bottom_toolbar_bg = 1090650138;
        public static final int jalbelor_bottom_toolbar_preview = 1090650139;
        public static final int jalbelor_bottom_toolbar_preview_text = 1090650140;
        public static final int jalbelor_bottom_toolbar_preview_text_disable = 1090650141;
        public static final int jalbelor_capture = 1090650142;
        public static final int jalbelor_page_bg = 1090650147;
        public static final int jalbelor_preview_bottom_toolbar_apply = 1090650148;
        public static final int jalbelor_preview_bottom_toolbar_apply_text = 1090650149;
        public static final int jalbelor_preview_bottom_toolbar_apply_text_disable = 1090650150;
        public static final int jalbelor_preview_bottom_toolbar_back_text = 1090650151;
        public static final int jalbelor_primary = 1090650152;
        public static final int jalbelor_colorAccent = 1090650143;
        public static final int jalbelor_item_checkCircle_borderColor = 1090650144;
        public static final int jalbelor_item_placeholder = 1090650145;
        public static final int jalbelor_item_uncheck_bgColor = 1090650146;
        public static final int jalbelor_primary_dark = 1090650153;
    }
}
