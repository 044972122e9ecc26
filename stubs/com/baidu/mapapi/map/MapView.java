/*
 * Stand-in for the Baidu map SDK's MapView: a plain ViewGroup holding its BaiduMap. Like the real
 * view it starts with three children (map surface, logo, zoom controls), which the app removes
 * by index; the shown InfoWindow's view is added as a child above its point. A tap goes to
 * BaiduMap's click listeners, a drag that starts on a draggable marker moves it (drag listener),
 * any other drag pans the map when the finger lifts.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class MapView extends ViewGroup {
    private final BaiduMap map;
    private final int touchSlop;
    private View infoView;
    private float downX;
    private float downY;
    private boolean moved;
    private Marker dragged;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(new View(context));
        addView(new View(context));
        addView(new View(context));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    /**
     * Empty in this stub, as are onResume and onDestroy, where the SDK's view pauses, resumes and
     * releases its map rendering.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    void setInfoView(View view) {
        if (infoView != null) {
            removeView(infoView);
        }
        infoView = view;
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (infoView != null) {
            measureChild(infoView, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == infoView && map.infoWindow != null) {
                Point p = map.getProjection().toScreenLocation(map.infoWindow.position);
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                int top = p.y + map.infoWindow.yOffset - h;
                child.layout(p.x - w / 2, top, p.x - w / 2 + w, top + h);
            } else {
                child.layout(0, 0, r - l, b - t);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        // Only one pointer is tracked in this stub, so there is no pinch zoom or rotation.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moved = false;
                dragged = map.markerAt(x, y);
                // A marker drag here starts once the finger passes the touch slop, where the SDK
                // starts it after a long press.
                if (dragged != null && !dragged.isDraggable()) {
                    dragged = null;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) < touchSlop) {
                    return true;
                }
                if (dragged != null) {
                    BaiduMap.OnMarkerDragListener listener = map.markerDragListener;
                    if (!moved && listener != null) {
                        listener.onMarkerDragStart(dragged);
                    }
                    dragged.setPosition(map.getProjection().fromScreenLocation(x, y));
                    if (listener != null) {
                        listener.onMarkerDrag(dragged);
                    }
                }
                moved = true;
                return true;
            case MotionEvent.ACTION_UP:
                if (moved && dragged != null) {
                    if (map.markerDragListener != null) {
                        map.markerDragListener.onMarkerDragEnd(dragged);
                    }
                } else if (moved) {
                    float centreX = getWidth() / 2f + downX - x;
                    float centreY = getHeight() / 2f + downY - y;
                    map.setMapStatus(MapStatusUpdateFactory.newLatLng(map.getProjection().fromScreenLocation(centreX, centreY)));
                } else {
                    map.tap(x, y);
                }
                dragged = null;
                return true;
            default:
                return true;
        }
    }
}
