/*
 * Binds explore_content, which has no variables or expressions. It only finds the RecyclerView and
 * tags the root, so executing does nothing and there is never pending work.
 */
package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.jalralix.trav.R;

/**
 * ExploreContentBinding over an inflated explore_content layout, which has no binding expressions.
 */
public class ExploreContentBindingImpl extends ExploreContentBinding {

    public ExploreContentBindingImpl(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0, (RecyclerView) root.findViewById(R.id.diaryRecyclerView));
        setRootTag(root);
    }

    @Override
    public void invalidateAll() {
        // Still requests a rebind so the normal scheduling runs, even though executeBindings has
        // nothing to do.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Always false, because nothing in this binding ever becomes dirty.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
