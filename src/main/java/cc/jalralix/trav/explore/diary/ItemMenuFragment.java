/*
 * Bottom sheet that previews one diary item (its text or first image), lets the user toggle a love
 * mark and post a comment, and lists the item's comments fetched from the server. The host
 * activity must implement Callback, because posting and love changes are only reported to it; the
 * sheet itself sends only the comment fetch. onCreateDialog builds the views, reads the arguments,
 * stores the DATA bundle in inputData and then calls loadComment, whose result arrives in
 * onComplete. Both onComplete and addComment append to commentItems, the same list the
 * CommentAdapter reads, and then notify the adapter.
 */
package cc.jalralix.trav.explore.diary;

import android.animation.Animator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.page.ImageItem;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.Util;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class ItemMenuFragment extends BottomSheetDialogFragment implements ServerRequest.Callback {
    /**
     * The nested bundle is expected to carry diaryId, pageId and itemId strings, which loadComment
     * reads.
     */
    public static final String DATA = "data"; /// a reference to the diary_item bundle inside PageItem
    /**
     * Request code passed to ServerRequest and matched in onComplete to recognise the comment
     * fetch.
     */
    private static final int COMMENT_REQUEST = 1;
    /**
     * Optional int argument. A value of 1 tints the love icon as loved, and any other value tints
     * it white. When the argument is absent (read as -1), the icon is left untinted and not loved.
     */
    public static final String LOVE_STATUS = "loveStatus";
    public static final String ITEM_TEXT = "itemText";
    public static final String ITEM_IMAGE = "itemImage";

    private EditText etComment;
    private CommentAdapter commentAdapter;
    private final ArrayList<AppRecyclerView.Item> commentItems = new ArrayList<>();
    private ProgressBar progressBar;
    private TextView commentMessage;
    /**
     * Duration for the message and progress bar fades, set in onCreateDialog before loadComment
     * runs.
     */
    private int animeTime;
    private Callback callback;
    private Bundle inputData;


    public interface Callback {
        void onPostCommentClick(String message, Bundle data);

        /// mode 1 - loved, mode 0 - not loved
        void onLoveClick(int mode, Bundle data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A failing cast is rethrown with the host's name, so a host without Callback fails on
            // attach rather than at its first click.
            callback = (ItemMenuFragment.Callback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement Callback");
        }

    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
        View contentView = View.inflate(getContext(), R.layout.item_menu_bottomsheet3, null);
        dialog.setContentView(contentView);
        (((View) contentView.getParent())).setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

        /// skip the collapsed state of the sheet
        BottomSheetBehavior.from((View) contentView.getParent()).setSkipCollapsed(true);
        // Forces the sheet fully open once shown; design_bottom_sheet is the container that
        // BottomSheetDialog wraps the content in.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(R.id.design_bottom_sheet);
                if (bottomSheet != null) {
                    BottomSheetBehavior.from( bottomSheet ).setState(BottomSheetBehavior.STATE_EXPANDED);
                }
            }
        });

        etComment = (EditText) contentView.findViewById(R.id.etComment);
        ImageView sendBtn = (ImageView) contentView.findViewById(R.id.sendView);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = etComment.getText().toString();
                // Only text that is non-empty after Util.trimEnding is posted, and the input field
                // is cleared only in that case.
                comment = Util.trimEnding(comment);

                if (comment.length() > 0) {
                    addComment(comment);
                    etComment.setText("");
                }
            }
        });


        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.commentsList);

        /// create adapter
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // The adapter keeps this same list, so later adds here only need a notify call.
        commentAdapter = new CommentAdapter(getActivity(), commentItems);

        recyclerView.setAdapter(commentAdapter);

        progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
        commentMessage = (TextView) contentView.findViewById(R.id.commentMessage);
        commentMessage.setVisibility(View.GONE); /// hide the message

        // Arguments are required, because every read below dereferences this bundle without a null
        // check.
        final Bundle data = getArguments();

        /// setup the preview section of the comment box
        final TextView textItem = (TextView) contentView.findViewById(R.id.textItem);
        final ImageView imageItem = (ImageView) contentView.findViewById(R.id.imageItem);

        // Text and image previews are exclusive. The text is shown first, and an image list, when
        // present, hides it again, so the image wins if both are given.
        String textStr = data.getString(ITEM_TEXT);
        if (textStr != null) {
            textItem.setVisibility(View.VISIBLE);
            textItem.setText(textStr);
            imageItem.setVisibility(View.GONE);
        }

        ArrayList<ImageItem.SubItem> mImageItem = data.getParcelableArrayList(ITEM_IMAGE);

        if (mImageItem != null) {
            // An empty image list or a Glide failure is caught so the sheet still opens.
            try {
                imageItem.setVisibility(View.VISIBLE);
                Glide.with(this)
                        .load(mImageItem.get(0).uri)
                        .crossFade()
                        .centerCrop()
                        .into(imageItem);

                textItem.setVisibility(View.GONE);
            } catch (Exception e) {/// prevent crash
            }
        }

        /// show the love button status if one was passed in

        final ImageView love = (ImageView) contentView.findViewById(R.id.ivLove);
        // The tag holds the current love state as an Integer, with 0 meaning not loved.
        love.setTag(0);
        if (data.getInt(LOVE_STATUS, -1) != -1) {
            love.setTag(data.getInt(LOVE_STATUS));

            if (data.getInt(LOVE_STATUS) == 1) {
                love.setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
            } else {
                love.setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
            }
        }

        love.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Toggles the state: 0 becomes 1 and any other value becomes 0. The new state and
                // the DATA bundle are then passed to the host.
                if (((Integer) view.getTag()) == 0) {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent));
                    view.setTag(1); /// tag 1 - loved
                    callback.onLoveClick(1, data.getBundle(DATA));
                } else {
                    ((ImageView) view).setColorFilter(ContextCompat.getColor(getContext(), R.color.white));
                    view.setTag(0); /// tag 0 - not loved
                    callback.onLoveClick(0, data.getBundle(DATA));
                }
            }
        });

        // Must be set before loadComment, which reads the ids from it, and before any send click,
        // which passes it to the host.
        inputData = data.getBundle(DATA);

        animeTime = Util.getConfigShortAnimTime(getActivity());

        /// reach the server to get all the comments
        loadComment();

        return dialog;
    }

    private void loadComment() {
        String diaryId = inputData.getString("diaryId");
        String pageId = inputData.getString("pageId");
        String itemId = inputData.getString("itemId");

        ServerRequest mRequest = new ServerRequest(getActivity(), COMMENT_REQUEST, this);
        ServerRequest.Task task = new ServerRequest.Task();
        // For example, diaryId d1, pageId p2 and itemId i3 give
        // api/m/diary/d1/page/p2/item/i3/comment.
        task.api = "api/m/diary/" + diaryId + "/page/" + pageId + "/item/" + itemId + "/" + "comment";
        Log.i(App.Companion.getLOG_I(), "api call at " + task.api);
        // The result is delivered to onComplete with COMMENT_REQUEST as its request code.
        mRequest.execute(task);
    }


    private void addComment(String comment) {
        // The host does the actual posting. The row added below is shown at once, without waiting
        // for the server.
        callback.onPostCommentClick(comment, inputData);

        /// add to the comments currently displayed
        String profileImage = UserProfile.getInstance(getActivity()).getLocalProfileImage();

        CommentItem newComment = new CommentItem(profileImage, comment);
        // Placeholder date text for the local row, since it has no server timestamp.
        newComment.date = "just now";

        commentItems.add(newComment);
        // The new row is last in the list, so its index is the size minus one.
        commentAdapter.notifyItemInserted(commentItems.size() - 1);

        /// hide the message if it is showing
        commentMessage.animate().alpha(0).setDuration(animeTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Set to GONE after the fade so the hidden message no longer takes layout space.
                commentMessage.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        /// close keyboard
        Util.hideKeyboard(etComment);
    }

    @Override
    public void onComplete(int requestCode, Boolean success, Bundle bundle) {
        if (requestCode == COMMENT_REQUEST) {
            // Each failure branch hides the spinner, shows a message and leaves the list
            // unchanged.
            if (success == false) { /// response is not valid
                hideProgressBar();
                showMessage(R.string.unable_to_load_comment);
                return;
            }

            String message = bundle.getString("returnString");
            if (message == null) { /// response is not valid
                hideProgressBar();
                showMessage(R.string.unable_to_load_comment);
                return;
            }

            MobileCommentJson json;

            try {
                json = new Gson().fromJson(message, MobileCommentJson.class);

            } catch (Exception e) {
                hideProgressBar();
                showMessage(R.string.unable_to_parse_comment);
                return;
            }


            // A missing or empty array is not treated as an error; the user is invited to comment
            // instead.
            if (json.comment == null || json.comment.length == 0) {
                hideProgressBar();
                showMessage(R.string.be_the_first_to_comment);
                return;
            }

            for (MobileCommentJson.Comment comment : json.comment) {
                CommentItem commentItem = new CommentItem(comment.user.picture, comment.comment);
                try {
                    // Any failure converting created_at falls back to a fixed text, so one bad
                    // date does not drop the comment.
                    commentItem.date = Util.getPrettyDate(Util.MobileDiaryJson.getStandardDate(comment.created_at));
                } catch (Exception e) {
                    commentItem.date = "some time ago";
                }

                // Server comments are appended after any rows the user has already posted in this
                // sheet.
                commentItems.add(commentItem);
            }

            commentMessage.setVisibility(View.GONE);
            hideProgressBar();

            // A full refresh is used because several rows may have been added at once.
            commentAdapter.notifyDataSetChanged();


        }
    }

    private void showMessage(final int message) {
        // Made visible before the fade-in. The new text is set only when the fade to full alpha
        // ends, so any earlier text shows during the fade.
        commentMessage.setVisibility(View.VISIBLE); /// show the message

        commentMessage.animate().alpha(1).setDuration(animeTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                commentMessage.setText(message);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void hideProgressBar() {
        // Fades the spinner out, then sets it to GONE so it no longer takes layout space.
        progressBar.animate().alpha(0).setDuration(animeTime).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

}
