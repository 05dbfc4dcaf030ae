/*
 * Loads the current user's profile with ProfileLoader, then fills a ProfileAdapter with four rows:
 * picture, name, review link and logout. A UILoader switches between a spinner, an error with
 * retry, and the list. A picture change goes through GalleryAct and then either a resize or the
 * square Crop activity. Both paths end by saving the new file, updating row 0, uploading it with
 * ProfileImageUploader and telling the host through Callback. The host activity must implement
 * Callback, and invalidateName relies on the name row being at index 1.
 */
package cc.jalralix.trav.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.gallery.GalleryAct;
import cc.jalralix.trav.imageViewer.ImageViewer;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.UILoader;
import cc.jalralix.trav.util.Util;

import com.facebook.CallbackManager;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.util.Log;

public class ProfileFragment extends Fragment implements ProfileLoader.Callback, View.OnClickListener, ProfileAdapter.Callback, AppAsyncTask.Callback {

    /**
     * CHANGE_PROFILE_REQUEST matches the GalleryAct result. UPLOAD_PROFILE_IMAGE_REQUEST matches
     * the upload result in onPostTask.
     */
    private static final int CHANGE_PROFILE_REQUEST = 1;
    private static final int UPLOAD_PROFILE_IMAGE_REQUEST = 2;
    private Callback callback;
    private UILoader uiLoader;
    private RecyclerView profileContainer;
    private ProfileAdapter profileAdapter;
    private ArrayList<AppRecyclerView.Item> profileItems;
    private CallbackManager callbackManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement Callback.
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        callbackManager = CallbackManager.Factory.create();

        View view = inflater.inflate(R.layout.old_profile, container, false);
        CoordinatorLayout loaderContainer = (CoordinatorLayout) view.findViewById(R.id.loading_container);
        profileContainer = (RecyclerView) view.findViewById(R.id.profile_container);

        if (UserProfile.getInstance() == null) {
            // executeProfileRequest reads UserProfile.getInstance() next, so the context-taking
            // overload is called here when the plain one returns null.
            UserProfile.getInstance(getActivity()); //initialize userProfile if not yet
        }
        uiLoader = new UILoader(getActivity(), loaderContainer, profileContainer);
        uiLoader.showLoader();
        executeProfileRequest();
        return view;
    }

    private void executeProfileRequest() {
        ProfileLoader profileLoader = new ProfileLoader(getActivity(), this);
        UserProfile userProfile = UserProfile.getInstance();
        // The loader runs on the thread pool with the user id, and its outcome arrives in
        // onPostLoad.
        profileLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userProfile.getId());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHANGE_PROFILE_REQUEST && resultCode == Activity.RESULT_OK) {
            // Only the first selected uri is used; GalleryAct was started with maxItem 1.
            Uri uri = ComposeJournalAct.Companion.retrieveSelectedImageUri(data)[0];
            // Non-jpeg picks such as a .png are resized to 400 into the profile folder and renamed
            // to a dated name. A .jpg or .jpeg goes to the square cropper instead.
            if (!uri.getPath().endsWith(".jpg") && !uri.getPath().endsWith(".jpeg")) {
                File profile_image = ProfileFile.getNewProfileImage(getActivity());
                try {
                    File tempDir = new File(profile_image.getParent());
                    File sourceImage = new File(uri.getPath());
                    Util.createResizedImage(getActivity(), tempDir, sourceImage, 400);
                    // The rename looks for a file with the source's name in the profile folder. If
                    // the rename fails, the profile, row and upload are left untouched.
                    if (new File(tempDir, sourceImage.getName()).renameTo(profile_image)) {
                        UserProfile.getInstance(getActivity()).setLocalProfileImage(profile_image.getPath());
                        ProfileImage userProfileItem = new ProfileImage(profile_image.getPath());
                        // Index 0 is the picture row, because createProfileItems adds it first.
                        profileItems.set(0, userProfileItem);
                        profileAdapter.notifyItemChanged(0);
                        uploadProfileImage();
                        callback.onProfilePictureChanged();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.wtf(App.Companion.getLOG_I(), "unable to create resized image");
                }
            } else {
                Uri outputUri = Util.Uri.getUri(ProfileFile.getTempProfileImage(getActivity()).getPath());
                // The cropper writes to the fixed temp file, and its result returns here as
                // Crop.REQUEST_CROP.
                Crop.of(uri, outputUri).asSquare().start(getActivity(), this, Crop.REQUEST_CROP);
            }
        }
        if (requestCode == Crop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            File profile_image = ProfileFile.getNewProfileImage(getActivity());
            File temp = ProfileFile.getTempProfileImage(getActivity());
            // The temp file is moved to a dated name, so the next crop can reuse the temp name.
            temp.renameTo(profile_image);

            UserProfile.getInstance(getActivity()).setLocalProfileImage(profile_image.getPath());
            ProfileImage userProfileItem = new ProfileImage(profile_image.getPath());
            profileItems.set(0, userProfileItem);
            profileAdapter.notifyItemChanged(0);
            uploadProfileImage();
            callback.onProfilePictureChanged();
        }
    }

    private void uploadProfileImage() {
        ProfileImageUploader imageUploader = new ProfileImageUploader(getActivity());
        Bundle data = new Bundle();

        UserProfile userProfile = UserProfile.getInstance(getActivity());
        // The upload reads back the local path just stored on the profile.
        data.putString("user_id", userProfile.getId());
        data.putString("profileImage", userProfile.getLocalProfileImage());

        AppAsyncTask.Param param = AppAsyncTask.Param.newInstance(UPLOAD_PROFILE_IMAGE_REQUEST, data, this);
        imageUploader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    @Override
    public void onPostLoad(boolean result, Bundle data) {
        // Shows the loader's error_message, or a default text. Retry shows the spinner again and
        // reruns the request.
        if (!result) {
            String message;
            String errorMessage = data.getString("error_message");
            if (errorMessage != null) {
                message = errorMessage;
            } else {
                message = "Unable to load profile";
            }
            uiLoader.showLoadError(message, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uiLoader.showLoader();
                    executeProfileRequest();
                }
            });
            Log.i(App.Companion.getLOG_I(), "failed to load profile from server");
            return;
        }

        // Each successful load builds a new list and a new adapter.
        UserProfile userProfile = UserProfile.getInstance();
        this.profileItems = new ArrayList<>();
        createProfileItems(userProfile, profileItems);

        uiLoader.showContent();
        profileAdapter = new ProfileAdapter(getActivity(), this);
        profileAdapter.setData(profileItems);
        profileContainer.setAdapter(profileAdapter);
        profileContainer.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    private void createProfileItems(UserProfile userProfile, ArrayList<AppRecyclerView.Item> itemslist) {
        String imagePath = userProfile.getLocalProfileImage();
        // A local picture path takes precedence over the profile's other image value.
        if (imagePath == null) {
            imagePath = userProfile.getProfileImage();
        }

        itemslist.add(new ProfileImage(imagePath));
        itemslist.add(new ProfileName(userProfile.getName()));

        // The default of 0 equals LOGOUT_VIA_FB, so any method other than "google" or "email" gets
        // the Facebook button.
        int loginMethod = 0;
        String userLoginMethod = UserProfile.getInstance().getLoginMethod();
        if (userLoginMethod.equals("google")) {
            loginMethod = ProfileAct.LOGOUT_VIA_GOOGLE;
        } else if (userLoginMethod.equals("email")) {
            loginMethod = ProfileAct.LOGOUT_VIA_EMAIL;
        }

        // This order fixes the indices: 0 picture, 1 name, 2 review, 3 logout.
        itemslist.add(new Review());
        itemslist.add(new ProfileLogout(loginMethod));
    }

    @Override
    public void onProfileNameEditClick() {
        ProfileNameDialog profileNameDialog = new ProfileNameDialog();
        // The dialog receives the current name as an argument only when one is known.
        if (UserProfile.getInstance() != null && UserProfile.getInstance().getName() != null) {
            Bundle args = new Bundle();
            args.putString("name", UserProfile.getInstance().getName());
            profileNameDialog.setArguments(args);
        }
        profileNameDialog.show(getActivity().getSupportFragmentManager(), "profileNameDialog");
    }

    @Override
    public void onLogoutClick() {
        // Any method other than "google" goes to logoutViaEmail. The adapter shows this button
        // only to non-Facebook users.
        if (UserProfile.getInstance(getActivity()).getLoginMethod().equals("google")) {
            callback.logoutViaGoogle();
        } else {
            callback.logoutViaEmail();
        }
    }

    @Override
    public void onReviewClick() {
        Intent review = new Intent(Intent.ACTION_VIEW);
        review.setData(Uri.parse("https://play.google.com/store/apps/details?id=cc.jalralix.trav"));
        startActivity(review);
    }

    @Override
    public void onProfileImageChangeClick() {
        Intent intent = new Intent(getActivity(), GalleryAct.class);
        intent.putExtra("maxItem", 1);
        startActivityForResult(intent, CHANGE_PROFILE_REQUEST);
    }

    @Override
    public void onProfileImageClick(String uriPath) {
        Intent profileImageIntent = new Intent(getActivity(), ImageViewer.class);
        profileImageIntent.putExtra(ImageViewer.IMAGE_PATHS, new String[]{uriPath});
        profileImageIntent.putExtra("imagePosition", 0);
        startActivity(profileImageIntent);
    }

    @Override
    public void onClick(View v) {

    }

    public void invalidateName() {
        ProfileName newProfileName = new ProfileName(UserProfile.getInstance().getName());
        // Replaces the name row at index 1 with the profile's current name and redraws only that
        // row.
        profileItems.set(1, newProfileName);
        profileAdapter.notifyItemChanged(1);
    }

    @Override
    public void onPostTask(int requestCode, boolean result, Bundle data) {
        // The upload result is only logged. The local picture stays set either way.
        if (requestCode == UPLOAD_PROFILE_IMAGE_REQUEST) {
            if (result) {
                Log.i(App.Companion.getLOG_I(), "upload image successfully.");
            } else {
                Log.wtf(App.Companion.getLOG_I(), "Failed to upload profile image");
            }
        }
    }

    public interface Callback {
        void logoutViaEmail();

        void logoutViaGoogle();

        void onProfilePictureChanged();
    }
}
