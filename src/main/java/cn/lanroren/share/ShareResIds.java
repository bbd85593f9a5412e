/*
 * Copies layout and view ids from cn.lanroren.share's R class so the share popup code reads them
 * through ShareResIds.
 */
package cn.lanroren.share;

public final class ShareResIds {
	/**
	 * SharePopup inflates ppw_invitefriends when layoutId is 1 and ppw_share when it is 2.
	 */
	public static final class ShareLayoutIds {
		public static final int ppw_invitefriends = R.layout.ppw_invitefriends;
		public static final int ppw_share = R.layout.ppw_share;
}

	public static final class ShareViewIds {
		public static final int chronometer = R.id.chronometer;
		public static final int pop_layout = R.id.pop_layout;
		public static final int btn_friendcircle = R.id.btn_friendcircle;
		public static final int btn_qq = R.id.btn_qq;
		public static final int btn_sms = R.id.btn_sms;
		public static final int btn_wx = R.id.btn_wx;
	}
	
	
}
