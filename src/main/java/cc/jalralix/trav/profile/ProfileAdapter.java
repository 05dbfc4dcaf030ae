/*
 * Shows the profile screen's rows in a RecyclerView, where each AppRecyclerView.Item carries its
 * own layout resource id as its view type. onCreateViewHolder inflates that layout and looks up
 * only the views it contains. onBindViewHolder picks a binding by the item's class (ProfileImage,
 * ProfileName, Review or ProfileLogout) and sends clicks to the Callback. setData swaps in the
 * caller's list without notifying the RecyclerView.
 */
package cc.jalralix.trav.profile;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;

class ProfileAdapter extends RecyclerView.Adapter<ProfileAdapter.ViewHolder> {

    private final Context context;
    private final Callback callback;
    /**
     * Starts empty, so getItemCount is 0 until setData is called.
     */
    private ArrayList<AppRecyclerView.Item> items = new ArrayList<>();

    ProfileAdapter(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public void setData(ArrayList<AppRecyclerView.Item> profileItems) {
        // The list reference is kept rather than copied, so changes the caller makes with set()
        // show up after it calls a notify method.
        items = profileItems;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is a layout id, e.g. R.layout.profile_image for a ProfileImage, which
        // onCreateViewHolder inflates as is.
        return items.get(position).viewType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holder fields not looked up for a given layout stay null. Binding depends on each item's
        // class matching its layout.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        if (viewType == R.layout.profile_image) {
            viewHolder.profileImage = (ImageView) view.findViewById(R.id.profile_image);
            viewHolder.profileImageChangeView = view.findViewById(R.id.profileImageChangeView);
        }
        if (viewType == R.layout.profile_name) {
            viewHolder.profileName = (TextView) view.findViewById(R.id.profile_name);
            viewHolder.editNameView = (ImageView) view.findViewById(R.id.editNameView);
        }
        if (viewType == R.layout.profile_logout) {
            viewHolder.fbLoginButton = (LoginButton) view.findViewById(R.id.fb_logout);
            viewHolder.logoutButton = (Button) view.findViewById(R.id.logoutButton);
        }
        if (viewType == R.layout.profile_list_item) {
            viewHolder.reviewTitle = view.findViewById(R.id.itemTitle);
            viewHolder.reviewText = view.findViewById(R.id.itemText);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (items.get(position) instanceof ProfileImage) {
            final ProfileImage profileImage = (ProfileImage) items.get(position);
            // The picture is dimmed by default and gets full opacity only when the path resolves
            // to an existing file.
            holder.profileImage.setAlpha(.3f);

            // Only a path that resolves to an existing file is loaded and made clickable.
            // Otherwise the default account icon is shown.
            if (Util.Uri.isFileExists(Util.Uri.getUri(profileImage.uri))) {
                holder.profileImage.setAlpha(1f);
                try {
                    Glide.with(context)
                            .load(profileImage.uri)
                            .dontAnimate()
                            .centerCrop()
                            .into(holder.profileImage);
                } catch (Exception e) {
                    // image is left unloaded on failure
                }

                // The path is captured in a final local so the click listener opens the same image
                // that was bound.
                final String uriPath = profileImage.uri;
                holder.profileImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onProfileImageClick(uriPath);
                    }
                });
            } else {
                // Holders are reused, so any listener and pending Glide load from an earlier
                // binding are cleared before the icon is set.
                holder.profileImage.setOnClickListener(null);
                Glide.clear(holder.profileImage);
                holder.profileImage.setImageResource(R.drawable.ic_account);
            }

            // The change-picture control works whether or not an image file exists.
            holder.profileImageChangeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onProfileImageChangeClick();
                }
            });
        }
        if (items.get(position) instanceof ProfileName) {
            ProfileName profileName = (ProfileName) items.get(position);
            holder.profileName.setText(profileName.name);
            holder.editNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onProfileNameEditClick();
                }
            });
        }
        if (items.get(position) instanceof Review) {
            // The whole row is clickable. Its texts come from string resources, not from the
            // Review item.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onReviewClick();
                }
            });
            holder.reviewTitle.setText(R.string.review_feedback);
            holder.reviewText.setText(R.string.review_text);
        }
        if (items.get(position) instanceof ProfileLogout) {
            ProfileLogout profileLogout = (ProfileLogout) items.get(position);
            // Facebook users get the Facebook LoginButton, which handles its own click, so no
            // listener is set on it. All other login methods get the plain button, which calls
            // onLogoutClick.
            if (profileLogout.loginMethod == ProfileAct.LOGOUT_VIA_FB) {
                holder.fbLoginButton.setVisibility(View.VISIBLE);
                holder.logoutButton.setVisibility(View.GONE);
            } else {
                holder.fbLoginButton.setVisibility(View.GONE);
                holder.logoutButton.setVisibility(View.VISIBLE);
                holder.logoutButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onLogoutClick();
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Only the fields that belong to the inflated layout are filled in. The rest stay null.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public ImageView profileImage;
        ImageView profileImageChangeView;
        TextView profileName;
        ImageView editNameView;
        LoginButton fbLoginButton;
        Button logoutButton;
        TextView reviewTitle, reviewText;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * ProfileFragment implements this and handles each row action.
     */
    public interface Callback {
        void onProfileImageClick(String uriPath);

        void onProfileNameEditClick();

        void onLogoutClick();

        void onReviewClick();

        void onProfileImageChangeClick();
    }
}
