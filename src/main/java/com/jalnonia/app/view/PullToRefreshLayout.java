/*
 * Moves its first child up or down under a finger drag and runs a small state machine that decides
 * what lifting the finger does. dispatchTouchEvent turns each move into a distance for pull, which
 * updates offset and the state and requests a layout; onLayout then stacks header, content and
 * footer around offset. On lift, release either pins offset to the header or footer height and
 * calls the listener, or snaps back to zero. refreshFinish or loadmoreFinish then sets DONE, and
 * RESULT_MILLIS later a posted task resets offset and state and calls onResultHidden.
 */
package com.jalnonia.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalnonia.app.R;
import com.jalnonia.app.view.pullableview.Pullable;

/**
 * 下拉刷新、上拉加载更多的布局。它的第一个子控件是可拉动的内容（实现Pullable），
 * 头布局和脚布局由它自己添加。拉过头布局（脚布局）的高度后松开，回调onRefresh（onLoadMore），
 * 直到调用refreshFinish（loadmoreFinish）显示结果，再隐藏。
 */
public class PullToRefreshLayout extends RelativeLayout {

    /**
     * Result codes for refreshFinish and loadmoreFinish; any value other than SUCCEED shows the
     * failure text.
     */
    public static final int SUCCEED = 0;
    public static final int FAIL = 1;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    /**
     * pull only moves the content in INIT and the two RELEASE_TO states, so REFRESHING, LOADING
     * and DONE freeze it until the delayed reset in hideAfterResult returns to INIT.
     */
    private static final int INIT = 0;
    private static final int RELEASE_TO_REFRESH = 1;
    private static final int REFRESHING = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int DONE = 5;
    // 拉动距离与手指移动距离之比
    private static final float RESISTANCE = 0.5f;
    // 显示结果的时长
    private static final long RESULT_MILLIS = 1000;

    private OnRefreshListener listener;
    private int state = INIT;
    // 内容的偏移：大于0为下拉，小于0为上拉
    private float offset;
    /**
     * Finger Y of the previous event; each move is measured from it, not from the down point.
     */
    private float lastY;
    /**
     * True once a move in the current gesture has been used for pulling; every ACTION_DOWN clears
     * it.
     */
    private boolean pulling;
    private View pullableView;
    private View refreshView;
    private View loadmoreView;
    private TextView tvRefreshState;
    private TextView tvLoadmoreState;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child is the content; pull casts it to Pullable, so it must implement that
        // interface.
        pullableView = getChildAt(0);
        // attachToRoot is false so the inflated view gets this layout's params but is added only
        // once, by the addView calls below.
        refreshView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_head, this, false);
        loadmoreView = LayoutInflater.from(getContext()).inflate(R.layout.load_more, this, false);
        addView(refreshView);
        addView(loadmoreView);
        tvRefreshState = (TextView) refreshView.findViewById(R.id.tv_refresh_state);
        tvLoadmoreState = (TextView) loadmoreView.findViewById(R.id.tv_loadmore_state);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: header height 100 and offset 60 put the header at -40..60 and the content from
        // 60 down, with the footer right under the content; at offset 0 the header lies just above
        // the top edge.
        int top = (int) offset;
        int bottom = top + pullableView.getMeasuredHeight();
        refreshView.layout(0, top - refreshView.getMeasuredHeight(), refreshView.getMeasuredWidth(), top);
        pullableView.layout(0, top, pullableView.getMeasuredWidth(), bottom);
        loadmoreView.layout(0, bottom, loadmoreView.getMeasuredWidth(), bottom + loadmoreView.getMeasuredHeight());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Half the finger movement becomes pull distance: a 40 px move down adds 20 to
                // offset.
                float dy = (ev.getY() - lastY) * RESISTANCE;
                lastY = ev.getY();
                if (pull(dy)) {
                    if (!pulling) {
                        // 内容不再响应这次触摸
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        // The cancel is sent through super so the content drops its own handling
                        // of the gesture; later moves of this gesture return true below without
                        // ever reaching it.
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        pulling = true;
                    }
                    return true;
                }
                break;
            // An up or cancel that ends a pull is consumed here, since the content already got its
            // cancel.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    release();
                    return true;
                }
                break;
            default:
                break;
        }
        // Moves that pull declines, such as ordinary scrolling of the content, reach the children
        // as usual.
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 按手指移动拉动内容，返回这次移动是否用于拉动
     */
    private boolean pull(float dy) {
        // Pulling is refused while refreshing, loading or showing a result.
        if (state != INIT && state != RELEASE_TO_REFRESH && state != RELEASE_TO_LOAD) {
            return false;
        }
        Pullable pullable = (Pullable) pullableView;
        // Once offset is non-zero its sign alone picks the direction; canPullDown is asked only at
        // offset 0. Example with header height 100: offset 90 plus dy 20 gives 110, so
        // RELEASE_TO_REFRESH; a later dy of -30 gives 80 and back to INIT. Clamping at 0 stops a
        // reversed pull at rest instead of flipping it into a pull up.
        if (offset > 0 || (offset == 0 && dy > 0 && pullable.canPullDown())) {
            offset = Math.max(0, offset + dy);
            changeState(offset >= refreshView.getMeasuredHeight() ? RELEASE_TO_REFRESH : INIT);
        } else if (offset < 0 || (offset == 0 && dy < 0 && pullable.canPullUp())) {
            // Mirror of the pull down: footer height 80, offset -70 and dy -15 give -85, and 85 >=
            // 80 selects RELEASE_TO_LOAD.
            offset = Math.min(0, offset + dy);
            changeState(-offset >= loadmoreView.getMeasuredHeight() ? RELEASE_TO_LOAD : INIT);
        } else {
            return false;
        }
        // The new offset takes effect only through onLayout, so a layout pass is requested after
        // every change.
        requestLayout();
        return true;
    }

    /**
     * 松开手指：拉过头布局（脚布局）时开始刷新（加载），否则收回
     */
    private void release() {
        // The state changes before the listener runs, so drags are already ignored while it works,
        // and offset is pinned so the whole header stays in view.
        if (state == RELEASE_TO_REFRESH) {
            changeState(REFRESHING);
            offset = refreshView.getMeasuredHeight();
            if (listener != null) {
                listener.onRefresh(this);
            }
        } else if (state == RELEASE_TO_LOAD) {
            changeState(LOADING);
            offset = -loadmoreView.getMeasuredHeight();
            if (listener != null) {
                listener.onLoadMore(this);
            }
        } else {
            // Below the threshold the content jumps back to rest with no animation.
            offset = 0;
        }
        requestLayout();
    }

    /**
     * 刷新结束：显示结果后隐藏头布局。没有在刷新时调用也无妨
     */
    public void refreshFinish(int refreshResult) {
        // The result text stays shown because DONE has no case in changeState.
        tvRefreshState.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        hideAfterResult();
    }

    /**
     * 加载结束：显示结果后隐藏脚布局。没有在加载时调用也无妨
     */
    public void loadmoreFinish(int loadResult) {
        tvLoadmoreState.setText(loadResult == SUCCEED ? "加载成功" : "加载失败");
        hideAfterResult();
    }

    private void hideAfterResult() {
        // Set directly rather than through changeState so the result text just written is kept;
        // DONE also blocks pull until the reset.
        state = DONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                offset = 0;
                changeState(INIT);
                requestLayout();
                onResultHidden();
            }
        }, RESULT_MILLIS);
    }

    /**
     * 结果显示完、头布局（脚布局）收回之后调用
     */
    protected void onResultHidden() {
    }

    /**
     * Each state writes only its own label, while INIT writes both, which is what replaces a
     * result text after the reset.
     */
    private void changeState(int newState) {
        state = newState;
        switch (state) {
            case INIT:
                tvRefreshState.setText("下拉刷新");
                tvLoadmoreState.setText("上拉加载更多");
                break;
            case RELEASE_TO_REFRESH:
                tvRefreshState.setText("释放立即刷新");
                break;
            case REFRESHING:
                tvRefreshState.setText("正在刷新...");
                break;
            case RELEASE_TO_LOAD:
                tvLoadmoreState.setText("释放立即加载");
                break;
            case LOADING:
                tvLoadmoreState.setText("正在加载...");
                break;
            default:
                break;
        }
    }
}
