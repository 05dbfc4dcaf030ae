/*
 * Abstract binding for the explore layout that exposes its pull-to-refresh layout and the binding
 * of its include.
 */
package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

/**
 * Binding of layout explore: the pull-to-refresh layout and the included explore_content.
 */
public abstract class ExploreBinding extends ViewDataBinding {
    public final ExploreContentBinding exploreContent;
    public final SwipeRefreshLayout swipeRefresh;

    protected ExploreBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                             ExploreContentBinding exploreContent, SwipeRefreshLayout swipeRefresh) {
        super(bindingComponent, root, localFieldCount);
        this.exploreContent = exploreContent;
        // Registers the include's binding as contained in this one, so it is tied to this binding
        // rather than standing alone.
        setContainedBinding(exploreContent);
        this.swipeRefresh = swipeRefresh;
    }
}
