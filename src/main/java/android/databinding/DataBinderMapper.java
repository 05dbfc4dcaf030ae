/*
 * Resolves layout ids, view tags and BR ids by delegating to a list of mappers that is built on
 * first use: the app's generated mapper, then every mapper reachable through collectDependencies,
 * each class at most once. Each lookup walks that list in order and returns the first non-null or
 * non-zero answer. When two mappers know the same layout, the earlier one wins.
 */
package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the binding class for a layout. DataBindingUtil creates this class itself; such an
 * instance asks the app's mapper and the mappers it depends on, in that order.
 */
public class DataBinderMapper {
    /**
     * The app's minimum SDK; ViewDataBinding reads it to decide how bindings are tagged on views.
     */
    static final int TARGET_MIN_SDK = 21;

    private List<DataBinderMapper> mappers;

    /**
     * Built once under this instance's lock; every later call returns the same list.
     */
    private synchronized List<DataBinderMapper> getMappers() {
        if (mappers == null) {
            mappers = new ArrayList<DataBinderMapper>();
            addMapper(new cc.jalralix.trav.DataBinderMapperImpl());
        }
        return mappers;
    }

    /**
     * Depth-first, with each mapper added before its dependencies. A class already in the list
     * ends the walk, which skips duplicates and stops cycles. Example: app mapper A depends on B
     * and C, and B depends on C. The list becomes A, B, C, and C reached again from A is skipped.
     */
    private void addMapper(DataBinderMapper mapper) {
        for (DataBinderMapper m : mappers) {
            if (m.getClass() == mapper.getClass()) {
                return;
            }
        }
        mappers.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            addMapper(dependency);
        }
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        for (DataBinderMapper m : getMappers()) {
            ViewDataBinding binding = m.getDataBinder(component, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        for (DataBinderMapper m : getMappers()) {
            ViewDataBinding binding = m.getDataBinder(component, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    /**
     * A mapper answering 0 is treated as not knowing the tag, and 0 is returned when no mapper
     * matches.
     */
    public int getLayoutId(String tag) {
        for (DataBinderMapper m : getMappers()) {
            int layoutId = m.getLayoutId(tag);
            if (layoutId != 0) {
                return layoutId;
            }
        }
        return 0;
    }

    public String convertBrIdToString(int id) {
        for (DataBinderMapper m : getMappers()) {
            String name = m.convertBrIdToString(id);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    /**
     * Returns an empty list, so addMapper adds nothing further below this instance.
     */
    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
