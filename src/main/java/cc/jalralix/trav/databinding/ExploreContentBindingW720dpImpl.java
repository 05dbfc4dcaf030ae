package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.view.View;

/**
 * ExploreContentBinding over the layout-w720dp variant of explore_content, which holds the same views.
 */
public class ExploreContentBindingW720dpImpl extends ExploreContentBindingImpl {
    public ExploreContentBindingW720dpImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
    }
}
