/*
 * Abstract binding for explore_content that holds the journal RecyclerView found in the inflated
 * layout. ExploreBinding exposes it for its include.
 */
package cc.jalralix.trav.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Binding of layout explore_content: the journal list.
 */
public abstract class ExploreContentBinding extends ViewDataBinding {
    public final RecyclerView diaryRecyclerView;

    protected ExploreContentBinding(DataBindingComponent bindingComponent, View root, int localFieldCount,
                                    RecyclerView diaryRecyclerView) {
        super(bindingComponent, root, localFieldCount);
        this.diaryRecyclerView = diaryRecyclerView;
    }
}
