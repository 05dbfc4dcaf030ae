/*
 * Shows a full-screen pager of zoomable images that the user swipes through, opening at the index
 * given in the launching Intent. onCreate passes the array of paths from the Intent to the
 * adapter. The adapter builds one fragment per path and hands that path over through the
 * fragment's arguments. Each fragment loads its image with Glide into a PhotoView. It shows a
 * broken-image icon instead when the path is null, or when it neither starts with "http" nor names
 * an existing local file. A page transformer shrinks and fades the neighbouring pages during a
 * swipe.
 */
package cc.jalralix.trav.imageViewer;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cc.jalralix.trav.R;

import com.bumptech.glide.Glide;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;

import world.trav.App;
import world.trav.util.Log;

public class ImageViewer extends AppCompatActivity {
    /**
     * Intent extra keys: the index of the first page to show, and the String array of image paths.
     */
    public static final String IMAGE_POSITION = "imagePosition";
    public static String IMAGE_PATHS = "imagePaths";
    private MyViewPager viewPager;
    private ImageViewerAdapter imageViewAdapter;

    /**
     * Any path starting with "http" (which includes "https") is accepted without a network check;
     * other paths pass only if a local file exists there.
     */
    private static boolean isFileExists(String imagePath) {
        return (imagePath.startsWith("http") || new File(imagePath).exists());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        String imagePaths[] = getIntent().getStringArrayExtra(IMAGE_PATHS);
        // Defaults to the first page when the extra is absent.
        int position = getIntent().getIntExtra(IMAGE_POSITION, 0);
        if (imagePaths == null) {
            Log.wtf(App.Companion.getLOG_I(), "no image paths is defined");
        }
        imageViewAdapter = new ImageViewerAdapter(getSupportFragmentManager());
        // The dataset is set before the adapter is attached, because getCount reads the length of
        // the path array.
        imageViewAdapter.setDataset(imagePaths);
        viewPager = (MyViewPager) findViewById(R.id.vp);
        viewPager.setAdapter(imageViewAdapter);
        // Called after setAdapter so the pager has pages to move to; for example, position 3 opens
        // on the fourth image.
        viewPager.setCurrentItem(position);
        ZoomOutPageTransformer zoomOutPageTransformer = new ZoomOutPageTransformer();
        // The first argument reverses the order in which pages are drawn, so scaled pages overlap
        // from last to first.
        viewPager.setPageTransformer(true, zoomOutPageTransformer);
    }


    /**
     * Position is the page's offset from the centre in page widths: 0 is fully shown, and -1 and 1
     * are one page away. At position 0.1 the scaleFactor is max(0.85, 0.9) = 0.9 and alpha is 0.5
     * + (0.9 - 0.85) / 0.15 * 0.5 ≈ 0.67. From an absolute position of 0.15 outwards the page
     * stays at scale 0.85 and alpha 0.5.
     */
    public static class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // For a 1080x1920 page at scale 0.9, vertMargin is 96 and horzMargin is 54, so a
                // page at position 0.1 is shifted by -54 + 48 = -6 pixels.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA));

            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * FragmentStatePagerAdapter can destroy off-screen fragments and call getItem again, so each
     * call builds a fresh fragment from the path rather than keeping one.
     */
    private class ImageViewerAdapter extends FragmentStatePagerAdapter {
        private String[] paths;

        public ImageViewerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = new ImageViewerFragment();
            Bundle args = new Bundle();
            args.putString(ImageViewerFragment.IMAGE_PATH, paths[position]);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Relies on setDataset having been called with a non-null array.
            return paths.length;
        }

        public void setDataset(String[] paths) {
            this.paths = paths;
        }
    }

    /**
     * Loads the single image named by its IMAGE_PATH argument into the zoomable view of its own
     * layout.
     */
    public static class ImageViewerFragment extends Fragment {
        public static final String IMAGE_PATH = "imagePath";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Inflate the layout containing the zoomable image.
            View entireView = inflater.inflate(R.layout.image_viewer_item, container, false);
            String path = getArguments().getString(IMAGE_PATH);
            PhotoView iv = (PhotoView) entireView.findViewById(R.id.iv);


            // A null path or a missing local file falls through to the broken-image icon.
            if (path != null && isFileExists(path)) {
                try {
                    // An exception here is only logged, and the view is left without an image.
                    Glide.with(getActivity()).load(path).crossFade().into(iv);
                } catch (Exception e) {
                    Log.i("imageViewer", "exception " + e.getMessage());
                }
            } else {
                iv.setImageResource(R.drawable.ic_broken_image_white_48dp);
                // CENTER_INSIDE keeps the small icon at its own size instead of stretching it
                // across the zoomable view.
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            return entireView;
        }

    }
}
