/*
 * Hides the floating action button while nested content scrolls down and shows it again when it
 * scrolls up.
 */
package com.dalvedex;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class FABScrollBehavior extends FloatingActionButton.Behavior {

        /**
         * CoordinatorLayout calls this (Context, AttributeSet) constructor when the behaviour is
         * named in layout XML.
         */
        public FABScrollBehavior(Context context, AttributeSet attrs) {
        super();
    }

        @Override
        public boolean onStartNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
        final View directTargetChild, final View target, final int nestedScrollAxes) {
        // Returning true only for vertical scrolls means onNestedScroll is called for those alone.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

        @Override
        public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final FloatingActionButton child,
        final View target, final int dxConsumed, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
        // Positive dyConsumed is a downward scroll. The visibility checks keep hide or show from
        // running again when the button is already in that state.
        if (dyConsumed > 0 && child.getVisibility() == View.VISIBLE) {
            child.hide();
        } else if (dyConsumed < 0 && child.getVisibility() == View.GONE) {
            child.show();
            Log.e("Parent",child.getParent().getParent().getClass().toString());
        }
    }
}
