/*
 * Concrete explore binding whose constructor finds both views in the inflated root, binds the
 * include as an explore_content binding, tags the root and schedules a first rebind. This layout
 * has no variables or observed fields, so invalidation, pending checks and execution all go to the
 * include.
 */
package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import cc.jalralix.trav.R;

/**
 * ExploreBinding over an inflated explore layout; the include is bound through its own mapper entry.
 */
public class ExploreBindingImpl extends ExploreBinding {

    public ExploreBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Passing R.layout.explore_content to bind lets the mapper choose the explore_content
        // implementation for the include view.
        super(bindingComponent, root, 0,
                (ExploreContentBinding) bind(bindingComponent, root.findViewById(R.id.exploreContent), R.layout.explore_content),
                (SwipeRefreshLayout) root.findViewById(R.id.swipeRefresh));
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // Only the include is invalidated, because this binding keeps no dirty state of its own.
        exploreContent.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        return exploreContent.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables, so every id is reported as unknown.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        executeBindingsOn(exploreContent);
    }
}
