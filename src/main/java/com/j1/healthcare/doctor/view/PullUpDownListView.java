/*
 * Adds pull-to-refresh and load-more to a ListView by growing a wrapped header's layout height
 * while the finger drags at the top, and by a footer that starts loading on tap or when a scroll
 * settles on the last row. Touch handling and the public start and stop methods share the
 * pullRefreshing and pullLoading flags. While a flag is set no new refresh or load starts, so the
 * listener must call stopRefresh or stopLoadMore when its work ends. setAdapter must run for the
 * footer to exist, and setPullLoadEnable(true) for it to show.
 */
package com.j1.healthcare.doctor.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j1.healthcare.doctor.R;

/**
 * A ListView with pull-down refresh and load-more. Pulling the header down past its height and
 * releasing calls onRefresh; tapping the footer, or scrolling to the bottom, calls onLoadMore.
 * The header is row 0 and, like the footer, has a null item.
 */
public class PullUpDownListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Both callbacks are called on the UI thread, from touch, click and scroll handling or from a
     * posted runnable; neither fires again until the matching stop method clears its busy flag.
     */
    public interface IListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    /** The header follows the finger at this fraction of its movement. */
    private static final float PULL_RATIO = 1.8f;

    private IListViewListener listViewListener;
    /**
     * Raw Y of the previous touch event, or -1 when no gesture is in progress; each move's delta
     * is taken against it.
     */
    private float lastY = -1;

    private View headerContainer;
    private View headerContent;
    private View headerArrow;
    private View headerProgressBar;
    private TextView headerHintView;
    private TextView headerTimeView;
    /**
     * Natural header height, measured once in the constructor. It is the pull threshold for a
     * refresh and the height the header is held at while refreshing.
     */
    private int headerHeight;
    private boolean enablePullRefresh = true;
    private boolean pullRefreshing;

    private View footerView;
    private View footerContent;
    private View footerProgressBar;
    private TextView footerHintView;
    private boolean footerAdded;
    private boolean enablePullLoad;
    private boolean pullLoading;

    public PullUpDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);

        // The inflated header sits in a wrapper whose height is what the user pulls open.
        LinearLayout headerView = new LinearLayout(context);
        headerContainer = inflater.inflate(R.layout.listview_header, null);
        // Starting at height 0 keeps the header collapsed; setHeaderVisibleHeight changes only
        // this layout-params height.
        headerView.addView(headerContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        headerContent = headerContainer.findViewById(R.id.xlistview_header_content);
        headerArrow = headerContainer.findViewById(R.id.xlistview_header_arrow);
        headerProgressBar = headerContainer.findViewById(R.id.xlistview_header_progressbar);
        headerHintView = (TextView) headerContainer.findViewById(R.id.xlistview_header_hint_textview);
        headerTimeView = (TextView) headerContainer.findViewById(R.id.xlistview_header_time);
        // Measured with unspecified specs because nothing is laid out yet, which yields the full
        // content height.
        headerContainer.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        headerHeight = headerContainer.getMeasuredHeight();
        addHeaderView(headerView);

        footerView = inflater.inflate(R.layout.listview_footer, null);
        footerContent = footerView.findViewById(R.id.xlistview_footer_content);
        footerProgressBar = footerView.findViewById(R.id.xlistview_footer_progressbar);
        footerHintView = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
        // Only the footer's content is hidden; the footer row itself stays in the list, so the
        // bottom-of-list check still counts it.
        footerContent.setVisibility(View.GONE);

        setOnScrollListener(this);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The footer goes in last, below any footer the screen added itself.
        if (!footerAdded) {
            footerAdded = true;
            addFooterView(footerView);
        }
        super.setAdapter(adapter);
    }

    public void setListViewListener(IListViewListener listener) {
        listViewListener = listener;
    }

    public void setPullRefreshEnable(boolean enable) {
        enablePullRefresh = enable;
        // Only the hint content is hidden; onTouchEvent checks enablePullRefresh, so the header
        // also stops opening.
        headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * false hides the footer, so no more pages are asked for.
     */
    public void setPullLoadEnable(boolean enable) {
        enablePullLoad = enable;
        if (enable) {
            // Clearing the flag here lets loading start again even if an earlier load was still
            // marked busy when paging was turned off.
            pullLoading = false;
            setFooterLoading(false);
            footerContent.setVisibility(View.VISIBLE);
            // A click listener is set on each enable, and disabling removes it so taps on the
            // footer do nothing.
            footerView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startLoadMore();
                }
            });
        } else {
            footerContent.setVisibility(View.GONE);
            footerView.setOnClickListener(null);
        }
    }

    /**
     * Opens the header in its refreshing state and calls onRefresh. The call is posted, so it
     * runs once the list is shown, after the screen has set its adapter.
     */
    public void startPullRefresh() {
        pullRefreshing = true;
        setHeaderState(R.string.xlistview_header_hint_loading);
        setHeaderVisibleHeight(headerHeight);
        post(new Runnable() {

            @Override
            public void run() {
                if (listViewListener != null) {
                    listViewListener.onRefresh();
                }
            }
        });
    }

    public void stopRefresh() {
        // With no refresh running this does nothing, so a late or repeated call leaves alone a
        // header the user is pulling.
        if (pullRefreshing) {
            pullRefreshing = false;
            setHeaderState(R.string.xlistview_header_hint_normal);
            setHeaderVisibleHeight(0);
        }
    }

    public void stopLoadMore() {
        if (pullLoading) {
            pullLoading = false;
            setFooterLoading(false);
        }
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText(time);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // A move that arrives without a recorded down starts from a zero delta.
                if (lastY == -1) {
                    lastY = ev.getRawY();
                }
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int visibleHeight = headerContainer.getLayoutParams().height;
                // The header opens only from the top row, and once it is open it keeps following
                // upward moves back down to 0, even though deltaY is then negative.
                if (enablePullRefresh && !pullRefreshing && getFirstVisiblePosition() == 0
                        && (visibleHeight > 0 || deltaY > 0)) {
                    // Example: with the header closed, a 36 px downward move opens it by 36 / 1.8
                    // = 20 px. An upward move shrinks it, and the height is clamped at 0.
                    setHeaderVisibleHeight((int) (visibleHeight + deltaY / PULL_RATIO));
                    setHeaderState(headerContainer.getLayoutParams().height > headerHeight
                            ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
                    // Pinning the selection to row 0 keeps the opening header at the top of the
                    // view while the finger moves.
                    setSelection(0);
                }
                break;
            default:
                // Up, cancel and any other action end the gesture and reset lastY.
                lastY = -1;
                if (enablePullRefresh && !pullRefreshing && headerContainer.getLayoutParams().height > 0) {
                    // Released past the natural height, the header is held open and a refresh
                    // starts; otherwise it snaps closed. With a 60 px header, a release at 61 px
                    // refreshes and a release at 60 px closes.
                    if (headerContainer.getLayoutParams().height > headerHeight) {
                        pullRefreshing = true;
                        setHeaderState(R.string.xlistview_header_hint_loading);
                        setHeaderVisibleHeight(headerHeight);
                        if (listViewListener != null) {
                            listViewListener.onRefresh();
                        }
                    } else {
                        setHeaderVisibleHeight(0);
                    }
                }
                break;
        }
        // The event still reaches ListView, so normal scrolling and item clicks keep working.
        return super.onTouchEvent(ev);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // A scroll that comes to rest with the last row shown loads the next page.
        if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
            startLoadMore();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    private void startLoadMore() {
        // The guard means a tap and a scroll landing together, or repeated scrolls, start only one
        // load until stopLoadMore clears pullLoading.
        if (enablePullLoad && !pullLoading) {
            pullLoading = true;
            setFooterLoading(true);
            if (listViewListener != null) {
                listViewListener.onLoadMore();
            }
        }
    }

    private void setHeaderVisibleHeight(int height) {
        // Negative heights from upward drags become 0; requestLayout makes the new height take
        // effect.
        headerContainer.getLayoutParams().height = Math.max(height, 0);
        headerContainer.requestLayout();
    }

    /**
     * hintId is one of the xlistview_header_hint_* strings: normal, ready (released now it
     * refreshes) or loading.
     */
    private void setHeaderState(int hintId) {
        boolean loading = hintId == R.string.xlistview_header_hint_loading;
        headerHintView.setText(hintId);
        headerArrow.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        // The arrow turns over by 180 degrees only in the ready state.
        headerArrow.setRotation(hintId == R.string.xlistview_header_hint_ready ? 180 : 0);
        headerProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
    }

    private void setFooterLoading(boolean loading) {
        footerProgressBar.setVisibility(loading ? View.VISIBLE : View.INVISIBLE);
        footerHintView.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        // In both states the hint text is reset to its normal string.
        footerHintView.setText(R.string.xlistview_footer_hint_normal);
    }
}
