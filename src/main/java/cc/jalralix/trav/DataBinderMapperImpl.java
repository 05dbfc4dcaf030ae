/*
 * Turns a layout resource id plus the tag on an inflated root view into the matching data-binding
 * object. getDataBinder first converts the resource id into a local code through
 * INTERNAL_LAYOUT_ID_LOOKUP. It then compares the view tag against the tag text of each layout
 * variant. getLayoutId runs the reverse path, from tag text to resource id, using a static table.
 * collectDependencies adds the base-adapters mapper so its layouts are resolved as well.
 */
package cc.jalralix.trav;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import cc.jalralix.trav.databinding.ExploreBindingImpl;
import cc.jalralix.trav.databinding.ExploreContentBindingImpl;
import cc.jalralix.trav.databinding.ExploreContentBindingW1024dpImpl;
import cc.jalralix.trav.databinding.ExploreContentBindingW1280dpImpl;
import cc.jalralix.trav.databinding.ExploreContentBindingW720dpImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends android.databinding.DataBinderMapper {

    /**
     * Local codes start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means
     * the layout is not handled here.
     */
    private static final int LAYOUT_EXPLORE = 1;

    private static final int LAYOUT_EXPLORECONTENT = 2;

    /**
     * Maps R.layout ids to the local codes. The four explore_content variants share one resource
     * id, so they share one entry.
     */
    private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

    static {
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.explore, LAYOUT_EXPLORE);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.explore_content, LAYOUT_EXPLORECONTENT);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        // An unknown layoutId yields 0 from the lookup, so the method falls through to return null
        // rather than throwing.
        if(localizedLayoutId > 0) {
            final Object tag = view.getTag();
            // A mapped layout needs a tag on its root view, because the variant cannot be chosen
            // without one.
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            switch(localizedLayoutId) {
                case  LAYOUT_EXPLORE: {
                    if("layout/explore_0".equals(tag)) {
                        return new ExploreBindingImpl(component, view);
                    }
                    throw new IllegalArgumentException("The tag for explore is invalid. Received: " + tag);
                }
                case  LAYOUT_EXPLORECONTENT: {
                    // Each resource-qualifier folder gives its own tag, so one layout id picks its
                    // binding class by exact tag text. For example, a view tagged
                    // "layout-w720dp/explore_content_0" gets ExploreContentBindingW720dpImpl. The
                    // order of these checks does not matter, since each is an exact match.
                    if("layout-w1280dp/explore_content_0".equals(tag)) {
                        return new ExploreContentBindingW1280dpImpl(component, view);
                    }
                    if("layout/explore_content_0".equals(tag)) {
                        return new ExploreContentBindingImpl(component, view);
                    }
                    if("layout-w1024dp/explore_content_0".equals(tag)) {
                        return new ExploreContentBindingW1024dpImpl(component, view);
                    }
                    if("layout-w720dp/explore_content_0".equals(tag)) {
                        return new ExploreContentBindingW720dpImpl(component, view);
                    }
                    // A tag that is set but matches no variant means the view did not come from
                    // this layout, hence the exception.
                    throw new IllegalArgumentException("The tag for explore_content is invalid. Received: " + tag);
                }
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // Null or empty arrays return null before any lookup, so views[0] below always exists.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
        if(localizedLayoutId > 0) {
            final Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
            // The switch has no cases, so once the tag check passes, a mapped layout still ends in
            // null.
            switch(localizedLayoutId) {
            }
        }
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        // Returns 0 for a null tag and for any tag not in InnerLayoutIdLookup. For example,
        // "layout-w1024dp/explore_content_0" gives R.layout.explore_content.
        if (tag == null) {
            return 0;
        }
        Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
        // SparseArray.get returns null for absent keys, so only id 0 maps to text, namely "_all".
        String tmpVal = InnerBrLookup.sKeys.get(localId);
        return tmpVal;
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        // Lets the caller also resolve layouts of the base-adapters library through that library's
        // own mapper.
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }

    private static class InnerBrLookup {
        static final SparseArray<String> sKeys = new SparseArray<String>(2);

        static {
            sKeys.put(0, "_all");
        }
    }

    /**
     * Five tag strings map onto two resource ids; this is the inverse of the tag checks in
     * getDataBinder.
     */
    private static class InnerLayoutIdLookup {
        static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

        static {
            sKeys.put("layout/explore_0", R.layout.explore);
            sKeys.put("layout-w1280dp/explore_content_0", R.layout.explore_content);
            sKeys.put("layout/explore_content_0", R.layout.explore_content);
            sKeys.put("layout-w1024dp/explore_content_0", R.layout.explore_content);
            sKeys.put("layout-w720dp/explore_content_0", R.layout.explore_content);
        }
    }
}
