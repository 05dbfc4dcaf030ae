package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * ExploreContentBinding over the layout-w1280dp variant of explore_content, which holds the same views.
 */
public class ExploreContentBindingW1280dpImpl extends ExploreContentBindingImpl {
    public ExploreContentBindingW1280dpImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
