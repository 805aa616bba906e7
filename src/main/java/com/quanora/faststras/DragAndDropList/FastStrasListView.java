package com.quanora.faststras.DragAndDropList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.quanora.faststras.R;

import app.analytics.AnalyticsLogger;

import listeners.DragListener;
import listeners.DropListener;
import listeners.ItemSelectionCallback;

public class FastStrasListView extends ListView {

    // Edit mode
    private static boolean editModeEnabled = false;

    /** Drop listener */
    private DropListener dropListener;
    /** Drag listener */
    private DragListener dragListener;

    /** Position of the object that is currently being dragged */
    private int dragPosition = 0;
    /** Position of the drop target */
    private int dropPosition;
    /** System pixel offset of the drag item */
    private int dragOffsetY;
    /** Drag view that is currently being used for the drags */
    private ImageView dragImageView;

    /** Whether the drag handle was touched */
    private boolean handleTouched;

    /** Whether the drag view caches were built */
    private boolean cachesBuilt = false;

    /**
     * @param context
     * @param attrs
     */
    public FastStrasListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Drags the item in the list view that is currently being dragged.
     *
     * @param x
     *            Coordinate (in pixels) where object is being dragged
     * @param y
     *            Coordinate (in pixels) where object is being dragged
     */
    private void moveDragView(int x, int y) {

        // Does nothing when no drag is in progress.
        if (dragImageView != null) {
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) dragImageView
                    .getLayoutParams();
            layoutParams.x = x;
            layoutParams.y = y - dragOffsetY;

            WindowManager mWindowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
            mWindowManager.updateViewLayout(dragImageView, layoutParams);

        }
    }

    /**
     * Rebuild previously created drag views.
     */
    private void refreshDragViews() {

        // Loops over adapter positions, but createDragView treats them as child indices and
        // returns early for those with no child. Each pass adds and then removes an overlay. What
        // lasts is the drawing cache enabled on visible rows, plus onStartDrag/onStopDrag calls.
        int count = getCount();
        for (int i = 0; i < count; i++) {
            createDragView(i, 0);
            removeDragView(i);
        }
    }

    /**
     * Create a drag view used to display a copy of the item being dragged.
     *
     * @param position ListView item position the drag view should represent.
     * @param y Coordinate (in pixels) where object is touched
     */
    private void createDragView(int position, int y) {

        // Remove any previous dragview.
        removeDragView(position);

        // position is a visible-child index, not an adapter position.
        View itemView = getChildAt(position);
        if (itemView == null) {
            return;
        }

        itemView.setDrawingCacheEnabled(true);

        if (null != dragListener) {
            dragListener.onDragStarted(itemView);
        }

        // The snapshot is taken after onStartDrag, so changes the listener makes to the row appear
        // in the overlay.
        Bitmap bitmap = Bitmap.createBitmap(itemView.getDrawingCache());

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.gravity = Gravity.TOP;
        layoutParams.x = 0;
        layoutParams.y = y - dragOffsetY;

        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // The overlay takes neither focus nor touches, so the gesture keeps reaching this list;
        // the screen stays on while dragging.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        layoutParams.windowAnimations = 0;

        Context context = getContext();
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);

        WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mWindowManager.addView(view, layoutParams);
        dragImageView = view;

    }

    /**
     * Removes the drag view that follows the visible touch event under the row
     * being dragged.
     * @param position The list position to remove the drag view from.
     */
    private void removeDragView(int position) {
        if (dragImageView != null) {
            if (null != dragListener) {
                // getChildAt may return null here if the row is no longer laid out.
                dragListener.onDragEnded(getChildAt(position));
            }
            dragImageView.setVisibility(GONE);
            WindowManager wm = (WindowManager) getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(dragImageView);
            dragImageView.setImageDrawable(null);
            dragImageView = null;
        }
    }

    /**
     * Force the next touch event to rebuild our drag item caches.
     */
    public void invalidateCaches() {
        cachesBuilt = false;
    }

    public void toggleEditMode() {
        editModeEnabled = !editModeEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Rebuilt on the first touch after construction or invalidateCaches.
        if (!cachesBuilt) {
            refreshDragViews();
            cachesBuilt = true;
        }

        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        ImageView iv = (ImageView) findViewById(R.id.imageView1);

        // Decided once per gesture. In edit mode, a touch within twice the width of the first
        // imageView1 in the list counts as the handle: a 40 px icon accepts x ≤ 80. A list
        // without rows has no handle.
        if (!handleTouched) {
            if (editModeEnabled) {
                handleTouched =  iv != null && x <= iv.getWidth()*2 ? true : false;
            } else {
                handleTouched = false;
            }
        }

        if (!handleTouched) {
            return super.onTouchEvent(event);
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:

                dragPosition = pointToPosition(x, y);
                if (dragPosition == INVALID_POSITION) {
                    return true;
                }

                // dragOffsetY = (y - row top) - (rawY - y). With row top 100, y 130 and rawY 330
                // it is 30 - 200 = -170, so the overlay y = 130 + 170 = 300, the row's top on
                // screen.
                View item = getChildAt(dragPosition
                        - getFirstVisiblePosition());
                dragOffsetY = y - item.getTop();
                dragOffsetY = dragOffsetY - ((int) event.getRawY() - y);

                // Falls through to ACTION_MOVE so the overlay is positioned at once.
                createDragView(dragPosition - getFirstVisiblePosition(), y);
            case MotionEvent.ACTION_MOVE:
                moveDragView(0, y);

                break;

            // Up, cancel and any other action end the drag.
            default:
                handleTouched = false;


                dropPosition = pointToPosition(x, y);

                removeDragView(dragPosition - getFirstVisiblePosition());

                boolean dropped = false;

                // Released inside the list but over no row: the gesture ends with no drop.
                if (dropPosition == INVALID_POSITION && y > 0 && y < getHeight()) {
                    return true;
                }

                if (dropListener != null && dragPosition != INVALID_POSITION
                        && dropPosition != INVALID_POSITION) {
                    dropListener.onDrop(dragPosition, dropPosition);
                    dropped = true;
                } else if (dropListener != null && dragPosition != INVALID_POSITION
                        && x < getWidth()-10 && x > 0) {

                    // Released above or below the list: drops onto the row 10 px above the bottom
                    // edge when below, or onto the top row when above. Below a short list that
                    // point holds no row, and nothing moves.
                    dropPosition = (y > 0) ? pointToPosition(x, getHeight()-10) : pointToPosition(x, 0);
                    if (dropPosition != INVALID_POSITION) {
                        dropListener.onDrop(dragPosition, dropPosition);
                        dropped = true;
                    }
                }

                // The analytics event is logged only when a drop actually happened.
                if (dropped) {
                    AnalyticsLogger.logEventForContext(
                            getContext(),
                            "ui_action",
                            "edit_mode_bookmark_button_press",
                            "move_button", null);
                }
        }
        // Once the handle is touched, every event is consumed so the list does not scroll.
        return true;
    }

    /**
     * Sets the drag listener
     * @param dragListener
     */
    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    /**
     * Sets the drop listener
     * @param dropListener
     */
    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Accepts a remove callback; it is not used.
     * @param removeListener
     */
    public void setRemoveListener(ItemSelectionCallback removeListener) {
    }
}
