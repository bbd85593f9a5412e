/*
 * Gathers the base module's resource ids into nested final classes by resource type. Each constant
 * copies the same-named entry from cn.lanroren.base's R class, which is what the unqualified R
 * resolves to here. Callers read ids through these classes, and renaming or deleting a resource
 * stops this file from compiling until the matching constant changes. Each nested class
 * initializes its fields on its own first use, so reading one group does not load the others.
 */
package cn.lanroren.base;

/**
 * Holds no instance state, only grouped static constants.
 */
public final class BaseResIds {

	/**
	 * Layout ids in alphabetical order. Each name matches a file under res/layout without its
	 * extension, so a new layout is added here under that same name.
	 */
	public static final class LayoutIds {
		public static final int camera = R.layout.camera;
		public static final int face_content_input = R.layout.face_content_input;
		public static final int face_item = R.layout.face_item;
		public static final int face_simple_input = R.layout.face_simple_input;
		public static final int refresh_footer = R.layout.refresh_footer;
		public static final int refresh_header = R.layout.refresh_header;
		public static final int viewimg = R.layout.viewimg;
		public static final int zoomimg = R.layout.zoomimg;
	}

	/**
	 * R.id values, in groups separated by blank lines. R.id gets an entry for every id declared in
	 * the module's layout or values files, so these names must stay in step with those files.
	 */
	public static final class ViewIds {

		public static final int auto_focus = R.id.auto_focus;
		public static final int decode = R.id.decode;
		public static final int decode_failed = R.id.decode_failed;
		public static final int decode_succeeded = R.id.decode_succeeded;
		public static final int launch_product_query = R.id.launch_product_query;
		
		public static final int loading = R.id.loading;
		public static final int preview_view = R.id.preview_view;
		public static final int quit = R.id.quit;
		public static final int restart_preview = R.id.restart_preview;
		public static final int return_scan_result = R.id.return_scan_result;
		public static final int viewfinder_view = R.id.viewfinder_view;
		public static final int encode_failed = R.id.encode_failed;
		public static final int encode_succeeded = R.id.encode_succeeded;
		public static final int search_book_contents_failed = R.id.search_book_contents_failed;
		public static final int search_book_contents_succeeded = R.id.search_book_contents_succeeded;
		
		/**
		 * Ids for paging, for the pull_to_refresh and pull_to_load views, and for the zoom image
		 * view. The refresh_header and refresh_footer layouts in LayoutIds and the pull labels in
		 * StringIds share these prefixes.
		 */
		public static final int page_text = R.id.page_text;
		public static final int view_pager = R.id.view_pager;
		public static final int pull_to_load_image = R.id.pull_to_load_image;
		public static final int pull_to_load_progress = R.id.pull_to_load_progress;
		public static final int pull_to_load_text = R.id.pull_to_load_text;
		public static final int pull_to_refresh_header = R.id.pull_to_refresh_header;
		public static final int pull_to_refresh_image = R.id.pull_to_refresh_image;
		public static final int pull_to_refresh_progress = R.id.pull_to_refresh_progress;
		public static final int pull_to_refresh_text = R.id.pull_to_refresh_text;
		public static final int pull_to_refresh_updated_at = R.id.pull_to_refresh_updated_at;
		
		public static final int zoom_image_view = R.id.zoom_image_view;
		
		/**
		 * Field names copy the R.id names exactly, capitals included, as FaceRelativeLayout and
		 * lAddZTNR show, so a search for a resource name finds both the resource and its constant.
		 */
		public static final int FaceRelativeLayout = R.id.FaceRelativeLayout;
		public static final int lAddZTNR = R.id.lAddZTNR;
		public static final int et_sendmessage = R.id.et_sendmessage;
		public static final int txtOver = R.id.txtOver;
		public static final int btn_send = R.id.btn_send;
		public static final int rl_input = R.id.rl_input;
		public static final int btn_face = R.id.btn_face;
		public static final int ll_facechoose = R.id.ll_facechoose;
		public static final int vp_contains = R.id.vp_contains;
		public static final int iv_image = R.id.iv_image;
		public static final int item_iv_face = R.id.item_iv_face;
		
		public static final int imgBack = R.id.imgBack;
		public static final int txtTitle = R.id.txtTitle;
		public static final int txtRead = R.id.txtRead;

	}

	/**
	 * Raw resource ids, named after their files under res/raw without the extension, so
	 * realm_properties stands for a raw file with that base name.
	 */
	public static final class RawIds {
		public static final int beep = R.raw.beep;
		public static final int realm_properties = R.raw.realm_properties;
	}

	/**
	 * String ids in alphabetical order. Cancel and Open come first because uppercase letters sort
	 * before lowercase ones.
	 */
	public static final class StringIds {
		public static final int Cancel = R.string.Cancel;
		public static final int Open = R.string.Open;
		public static final int dialog_alert_title =R.string.dialog_alert_title;
		public static final int dialog_downfailed_btndown = R.string.dialog_downfailed_btndown;
		public static final int dialog_downfailed_btnnext = R.string.dialog_downfailed_btnnext;
		public static final int dialog_downfailed_msg = R.string.dialog_downfailed_msg;
		public static final int dialog_downloading_msg = R.string.dialog_downloading_msg;
		public static final int dialog_error_title = R.string.dialog_error_title;
		public static final int dialog_update_btnnext = R.string.dialog_update_btnnext;
		public static final int dialog_update_btnupdate = R.string.dialog_update_btnupdate;
		public static final int dialog_update_msg = R.string.dialog_update_msg;
		public static final int dialog_update_msg2 = R.string.dialog_update_msg2;
		public static final int dialog_update_title = R.string.dialog_update_title;
		public static final int pic_loading = R.string.pic_loading;
		/**
		 * There are two sets of pull labels, one for the footer and one for the header, and each
		 * set has pull, refreshing and release entries.
		 */
		public static final int pull_to_refresh_footer_pull_label = R.string.pull_to_refresh_footer_pull_label;
		public static final int pull_to_refresh_footer_refreshing_label = R.string.pull_to_refresh_footer_refreshing_label;
		public static final int pull_to_refresh_footer_release_label = R.string.pull_to_refresh_footer_release_label;
		public static final int pull_to_refresh_pull_label = R.string.pull_to_refresh_pull_label;
		public static final int pull_to_refresh_refreshing_label = R.string.pull_to_refresh_refreshing_label;
		public static final int pull_to_refresh_release_label = R.string.pull_to_refresh_release_label;
		public static final int scan_QRcode = R.string.scan_QRcode;
		public static final int scan_text = R.string.scan_text;
		public static final int sure = R.string.sure;
		public static final int uploading = R.string.uploading;
	}

	/**
	 * Style ids copied from R.style, covering the themes and dialog styles named below.
	 */
	public static final class StyleIds {
		public static final int AppBaseTheme = R.style.AppBaseTheme;
		public static final int AppTheme = R.style.AppTheme;
		public static final int CustomProgressDialog = R.style.CustomProgressDialog;
		public static final int DefaultDialog_style = R.style.DefaultDialog_style;
		public static final int CustomDialog = R.style.CustomDialog;
	}
	
	/**
	 * Attribute array and indexes for the Circle styleable, in the form obtainStyledAttributes
	 * takes. The array lists attribute ids, and each Circle_* constant is a position in the typed
	 * array.
	 */
	public static final class StyleableIds {
		/**
		 * This is a hand-written copy of the attribute list. Each Circle_* index below comes from
		 * R.styleable and names a position in the generated array. This array must therefore list
		 * the same six attributes in the same order, or an index picks the wrong attribute. For
		 * example, Circle_radius reads the sixth slot only if radius is sixth in both arrays.
		 */
		public static final int[] Circle ={
			R.attr.borderColor, R.attr.emptyColor, R.attr.sweepColor,  R.attr.pathWidth,  R.attr.borderWidth, R.attr.radius,};
		public static final int Circle_borderColor = R.styleable.Circle_borderColor;  
		public static final int Circle_emptyColor = R.styleable.Circle_emptyColor;  
		public static final int Circle_sweepColor = R.styleable.Circle_sweepColor;  
		public static final int Circle_pathWidth = R.styleable.Circle_pathWidth;  
		public static final int Circle_borderWidth = R.styleable.Circle_borderWidth;  
		public static final int Circle_radius = R.styleable.Circle_radius;
  }
	
	/**
	 * Drawable ids in alphabetical order, so paired states such as chatting_btn_normal and
	 * chatting_btn_pressed, or face_del_ico_dafeult and face_del_ico_pressed, sit near each other.
	 */
	public static final class DrawableIds {
		public static final int back_f = R.drawable.back_f;
		public static final int back_n = R.drawable.back_n;
		public static final int bg_solid_white = R.drawable.bg_solid_white;
		public static final int button_selector_back = R.drawable.button_selector_back;
		public static final int chat_edit_focused = R.drawable.chat_edit_focused;
		public static final int chat_edit_normal = R.drawable.chat_edit_normal;
		public static final int chat_footer_bg = R.drawable.chat_footer_bg;
		public static final int chatting_btn_normal = R.drawable.chatting_btn_normal;
		public static final int chatting_btn_pressed = R.drawable.chatting_btn_pressed;
		public static final int chatting_focused = R.drawable.chatting_focused;
		public static final int d1 = R.drawable.d1;
		public static final int d2 = R.drawable.d2;
		public static final int face_btn_normal = R.drawable.face_btn_normal;
		public static final int face_btn_pressed = R.drawable.face_btn_pressed;
		public static final int face_btn_sel = R.drawable.face_btn_sel;
		public static final int face_button = R.drawable.face_button;
		public static final int face_content_bg = R.drawable.face_content_bg;
		public static final int face_del_ico_dafeult = R.drawable.face_del_ico_dafeult;
		public static final int face_del_ico_pressed = R.drawable.face_del_ico_pressed;
		public static final int face_pressed = R.drawable.face_pressed;
		public static final int face_selector = R.drawable.face_selector;
		public static final int face_selector_del = R.drawable.face_selector_del;
		public static final int ic_load = R.drawable.ic_load;
		public static final int ic_pulltorefresh_arrow = R.drawable.ic_pulltorefresh_arrow;
		public static final int ic_pulltorefresh_arrow_up = R.drawable.ic_pulltorefresh_arrow_up;
		public static final int image_error = R.drawable.image_error;
		public static final int image_loading = R.drawable.image_loading;
		public static final int image_no = R.drawable.image_no;
		public static final int navbar = R.drawable.navbar;
		public static final int progress_circular = R.drawable.progress_circular;
		public static final int timeselect_line = R.drawable.timeselect_line;
		public static final int topic_write_content = R.drawable.topic_write_content;
		public static final int wheel_bg = R.drawable.wheel_bg;
		public static final int wheel_select_line = R.drawable.wheel_select_line;
		public static final int wheel_val = R.drawable.wheel_val;
	}

	/**
	 * Color ids from R.color in alphabetical order. Their values live in the module's color
	 * resources and can be read through getResources().getColor.
	 */
	public static final class ColorIds {
		public static final int bg_color = R.color.bg_color;
		public static final int contents_text = R.color.contents_text;
		public static final int encode_view = R.color.encode_view;
		public static final int grgray = R.color.grgray;
		public static final int header = R.color.header;
		public static final int help_button_view = R.color.help_button_view;
		public static final int help_view = R.color.help_view;
		public static final int possible_result_points = R.color.possible_result_points;
		public static final int result_image_border = R.color.result_image_border;
		public static final int result_minor_text = R.color.result_minor_text;
		public static final int result_points = R.color.result_points;
		public static final int result_text = R.color.result_text;
		public static final int result_view = R.color.result_view;
		public static final int sbc_header_text = R.color.sbc_header_text;
		public static final int sbc_header_view = R.color.sbc_header_view;
		public static final int sbc_layout_view = R.color.sbc_layout_view;
		public static final int sbc_list_item = R.color.sbc_list_item;
		public static final int sbc_page_number_text = R.color.sbc_page_number_text;
		public static final int sbc_snippet_text = R.color.sbc_snippet_text;
		public static final int share_text = R.color.share_text;
		public static final int share_view = R.color.share_view;
		public static final int status_text = R.color.status_text;
		public static final int status_view = R.color.status_view;
		/**
		 * transparent is this module's own color resource id, not android.R.color.transparent from
		 * the framework.
		 */
		public static final int transparent = R.color.transparent;
		public static final int viewfinder_frame = R.color.viewfinder_frame;
		public static final int viewfinder_laser = R.color.viewfinder_laser;
		public static final int viewfinder_mask = R.color.viewfinder_mask;
		
	}
}
