/*
 * Pull-to-refresh layout that blocks the refresh gesture while any view nested at any depth can
 * still scroll up, not only its direct child. canChildScrollUp starts a depth-first search over
 * the view tree that stops at the first match.
 */
package com.fenmerio.ynab.app.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScrollableSwipeRefreshLayout extends SwipeRefreshLayout {
    public ScrollableSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ScrollableSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private boolean canScrollChild(View child) {
        // Direction -1 means "can scroll toward the top". A view counts if it can scroll itself,
        // or if it is a ViewGroup with any such descendant.
        return ViewCompat.canScrollVertically(child, -1) || (
            (child instanceof ViewGroup) && canScrollDescendants((ViewGroup) child)
        );
    }

    private boolean canScrollDescendants(ViewGroup group) {
        // A group with no children returns false, so an empty layout always allows refresh.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (canScrollChild(child)) {
                return true;
            }
        }
        return false;
    }

    // Any nested descendant that can still scroll up suppresses the refresh gesture.
    @Override
    public boolean canChildScrollUp() {
        return canScrollDescendants(this);
    }
}
