/*
 * Wraps AppBarLayout.Behavior with an on/off flag. When the flag is off, nested scrolls are
 * refused, so the app bar stops reacting to scrolling content.
 */
package cc.jalralix.trav.app;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.View;

class DisableAppBarLayoutBehaviour extends AppBarLayout.Behavior {
    private boolean mEnabled = true;

    public DisableAppBarLayoutBehaviour() {

    }

    /**
     * The Context and AttributeSet constructor lets CoordinatorLayout create this behaviour from a
     * layout attribute.
     */
    public DisableAppBarLayoutBehaviour(Context c, AttributeSet attrs) {
        super(c, attrs);
    }

    void setEnabled(boolean value) {
        mEnabled = value;
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout parent, AppBarLayout child, View directTargetChild, View target, int nestedScrollAxes, int type) {
        // The flag is checked first, so a disabled behaviour returns false without consulting the
        // parent class. A change to the flag affects only scrolls that start afterwards.
        return mEnabled && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type);
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
