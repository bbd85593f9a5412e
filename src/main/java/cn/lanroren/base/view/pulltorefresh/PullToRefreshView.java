/*
 * LinearLayout that reveals a header above and a footer below a scrollable child by changing one
 * value, the header's top margin. The constructor adds the header hidden above the top with a
 * negative margin equal to its height, and onFinishInflate appends the footer after the layout's
 * children. onInterceptTouchEvent claims a vertical drag past the touch slop when the child can't
 * scroll further that way and a listener is set. onTouchEvent then moves the margin at half the
 * finger speed and flips the state at the threshold. On release in the ready state it parks the
 * margin, fires the listener and ignores touches until the matching complete method hides the part
 * again.
 */
package cn.lanroren.base.view.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.lanroren.base.BaseResIds;

/**
 * 下拉刷新、上拉加载更多。布局中包一个可滚动的内容视图（ListView、GridView、ScrollView 等）：
 * 内容在顶部时下拉出头部（refresh_header），在底部时上拉出尾部（refresh_footer），拉够高度松手即回调监听，
 * 调用方加载完后用 onHeaderRefreshComplete / onFooterRefreshComplete 收回。
 */
public class PullToRefreshView extends LinearLayout {

	/**
	 * Each part has its own state: PULL_TO_REFRESH while idle or below the threshold,
	 * RELEASE_TO_REFRESH once past it, REFRESHING from release until the complete call.
	 */
	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	/** 拉动距离与手指移动距离之比 */
	private static final float PULL_RATIO = 0.5f;

	private View headerView;
	private View footerView;
	private ImageView headerImage;
	private ImageView footerImage;
	private ProgressBar headerProgress;
	private ProgressBar footerProgress;
	private TextView headerText;
	private TextView footerText;
	/**
	 * Measured once; hiding the header depends on its top margin being exactly -headerHeight.
	 */
	private int headerHeight;
	private int footerHeight;
	private int headerState = PULL_TO_REFRESH;
	private int footerState = PULL_TO_REFRESH;
	/** 本次拖动拉的是头部（true）还是尾部（false） */
	private boolean pullingHeader;
	/**
	 * Interception resets this to the claiming event's Y, so the drag starts where it was claimed
	 * rather than jumping by the touch slop already travelled.
	 */
	private float lastY;
	private final int touchSlop;
	private OnHeaderRefreshListener onHeaderRefreshListener;
	private OnFooterRefreshListener onFooterRefreshListener;

	public PullToRefreshView(Context context) {
		this(context, null);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Inflated without attaching so the layout's own params are dropped in favour of params
		// with an explicit measured height.
		headerView = LayoutInflater.from(context).inflate(BaseResIds.LayoutIds.refresh_header, this, false);
		headerImage = (ImageView) headerView.findViewById(BaseResIds.ViewIds.pull_to_refresh_image);
		headerProgress = (ProgressBar) headerView.findViewById(BaseResIds.ViewIds.pull_to_refresh_progress);
		headerText = (TextView) headerView.findViewById(BaseResIds.ViewIds.pull_to_refresh_text);
		// Measured with unspecified specs because nothing is laid out yet, giving the header's
		// natural content height.
		headerHeight = measureHeight(headerView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		// Added before the XML children are inflated, so the header is always child 0 and the
		// layout's content becomes child 1.
		addView(headerView, params);
	}

	/** 布局中的内容视图之后加上尾部 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Added after the XML children, so it follows the content; footerView stays null until
		// this runs, and onInterceptTouchEvent checks that before allowing a footer pull.
		footerView = LayoutInflater.from(getContext()).inflate(BaseResIds.LayoutIds.refresh_footer, this, false);
		footerImage = (ImageView) footerView.findViewById(BaseResIds.ViewIds.pull_to_load_image);
		footerProgress = (ProgressBar) footerView.findViewById(BaseResIds.ViewIds.pull_to_load_progress);
		footerText = (TextView) footerView.findViewById(BaseResIds.ViewIds.pull_to_load_text);
		footerHeight = measureHeight(footerView);
		addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
	}

	private static int measureHeight(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	/** 头部和尾部之间的内容视图 */
	private View contentView() {
		// Assumes the header at index 0 and the content at index 1; with no content child it
		// returns null, and then both pulls are allowed.
		return getChildCount() > 1 ? getChildAt(1) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// While either part refreshes nothing is intercepted, so touches go to the content.
		if (headerState == REFRESHING || footerState == REFRESHING) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Measured from the DOWN position, because moves that are not claimed leave lastY
				// alone; with an 8px slop, a 9px downward move claims the header pull.
				float deltaY = event.getY() - lastY;
				View content = contentView();
				if (deltaY > touchSlop && onHeaderRefreshListener != null
						&& (content == null || !content.canScrollVertically(-1))) {
					pullingHeader = true;
					lastY = event.getY();
					return true;
				}
				if (deltaY < -touchSlop && onFooterRefreshListener != null && footerView != null
						&& (content == null || !content.canScrollVertically(1))) {
					pullingHeader = false;
					lastY = event.getY();
					return true;
				}
				break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// During a refresh every touch is consumed and ignored, so the layout holds still until
		// the complete call.
		if (headerState == REFRESHING || footerState == REFRESHING) {
			return true;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 只处理 onInterceptTouchEvent 截下的拖动
				return false;
			case MotionEvent.ACTION_MOVE:
				// New margin is the current margin plus half the finger delta; a header at -120
				// moved 40px down goes to -100.
				int topMargin = headerTopMargin() + (int) ((event.getY() - lastY) * PULL_RATIO);
				lastY = event.getY();
				if (pullingHeader) {
					// Clamped so dragging back up can't push the header past its hidden position;
					// the state reaches RELEASE_TO_REFRESH once the margin hits 0, when the header
					// is fully shown.
					setHeaderTopMargin(Math.max(topMargin, -headerHeight));
					updateHeader(headerTopMargin() >= 0 ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else {
					// A footer pull only moves the margin below -headerHeight; the footer is fully
					// shown at -headerHeight - footerHeight, e.g. -120 - 100 = -220.
					setHeaderTopMargin(Math.min(topMargin, -headerHeight));
					updateFooter(headerTopMargin() <= -headerHeight - footerHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (pullingHeader && headerState == RELEASE_TO_REFRESH) {
					setHeaderTopMargin(0);
					updateHeader(REFRESHING);
					// The listener is non-null because interception required it, and it runs after
					// the state change, so it may call onHeaderRefreshComplete right away.
					onHeaderRefreshListener.onHeaderRefresh(this);
				} else if (!pullingHeader && footerState == RELEASE_TO_REFRESH) {
					setHeaderTopMargin(-headerHeight - footerHeight);
					updateFooter(REFRESHING);
					onFooterRefreshListener.onFooterRefresh(this);
				} else {
					// Any other release springs back to the hidden position without touching the
					// state.
					setHeaderTopMargin(-headerHeight);
				}
				return true;
		}
		// Other actions are consumed so the drag stays with this view.
		return true;
	}

	/**
	 * This margin positions both parts: 0 shows the header, -headerHeight hides both, and lower
	 * values reveal the footer.
	 */
	private int headerTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again triggers the relayout that applies the new margin.
		headerView.setLayoutParams(params);
	}

	private void updateHeader(int state) {
		headerState = state;
		// While refreshing, the progress bar replaces the image; the label text follows the state.
		headerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		headerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		headerText.setText(state == REFRESHING ? BaseResIds.StringIds.pull_to_refresh_refreshing_label
				: state == RELEASE_TO_REFRESH ? BaseResIds.StringIds.pull_to_refresh_release_label
				: BaseResIds.StringIds.pull_to_refresh_pull_label);
	}

	private void updateFooter(int state) {
		footerState = state;
		footerImage.setVisibility(state == REFRESHING ? View.GONE : View.VISIBLE);
		footerProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		footerText.setText(state == REFRESHING ? BaseResIds.StringIds.pull_to_refresh_footer_refreshing_label
				: state == RELEASE_TO_REFRESH ? BaseResIds.StringIds.pull_to_refresh_footer_release_label
				: BaseResIds.StringIds.pull_to_refresh_footer_pull_label);
	}

	/** 头部刷新完成：收回头部 */
	public void onHeaderRefreshComplete() {
		// Doesn't check the state, so calling it when idle just keeps the header hidden.
		setHeaderTopMargin(-headerHeight);
		updateHeader(PULL_TO_REFRESH);
	}

	/** 尾部加载完成：收回尾部 */
	public void onFooterRefreshComplete() {
		// The footer is hidden by the same margin reset, since that margin positions both parts.
		setHeaderTopMargin(-headerHeight);
		updateFooter(PULL_TO_REFRESH);
	}

	/**
	 * Without a listener a header pull is never intercepted; the footer setter works the same way.
	 */
	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		onHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		onFooterRefreshListener = listener;
	}

	/** 下拉刷新 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	/** 上拉加载更多 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}
}
