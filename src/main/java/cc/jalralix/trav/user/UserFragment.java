/*
 * Shows the user's journals as a list and handles the actions on it. onCreateView sets up the
 * adapter, starts a background read of the diaries and shows one loading row. onPostTask then
 * rebuilds the shared recyclerItems list into either a single add-journal row or a label followed
 * by one row per diary. Adapter clicks either start activities for a result, whose OK results
 * reload the list, or run a DiaryWriter removal whose outcome arrives in onPostWrite. The host
 * context must implement Callback because onAttach casts it.
 */
package cc.jalralix.trav.user;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.diary.DiariesReader;
import cc.jalralix.trav.diary.Diary;
import cc.jalralix.trav.entry.EntryAct;
import cc.jalralix.trav.entry.NewJournalAct;
import cc.jalralix.trav.entry.NewJournalData;
import cc.jalralix.trav.pageList.DiaryWriter;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.util.AppRecyclerView;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import world.trav.App;
import world.trav.activity.compose.view.ComposeJournalAct;
import world.trav.util.Log;

public class UserFragment extends Fragment implements
        FacebookCallback<LoginResult>, View.OnClickListener, UserAdapter.Callback,
        AppAsyncTask.Callback, DiaryWriter.Callback {

    /**
     * Request codes that tell results apart: the read and remove codes tag background tasks, and
     * the others tag startActivityForResult calls.
     */
    private static final int READ_MYDIARIES_REQUEST = 3;
    private static final int REMOVE_DIARY_REQUEST = 4;
    private static final int EDIT_DIARY_REQUEST = 5;
    private static final int ADD_DIARY_COVER_REQUEST = 6;
    private static final int ADD_ENTRY_REQUEST = 7;

    /**
     * The same list object the adapter holds, so any change here appears only after a notify call
     * on userAdapter.
     */
    private ArrayList<AppRecyclerView.Item> recyclerItems;
    /**
     * Model list behind the diary rows. Right after a load, row p holds element p-1 because the
     * label takes row 0.
     */
    private ArrayList<Diary> diaries;
    private UserAdapter userAdapter;
    private Callback callback;
    /**
     * Row of the diary whose removal is pending, or -1 when there is none. It is set in
     * deleteJournal and read in onPostWrite, so only one removal can be tracked at a time.
     */
    private int itemPosition = -1;

    public void onEditViewClick() {
        // One row means the list holds only the loading row or the add-journal row, since any
        // loaded diary gives at least a label plus one card. In that case the new-journal flow
        // starts instead of entry selection.
        if (recyclerItems.size() == 1) {
            //if user hasn't created any journal yet
            startActivityForResult(new Intent(getActivity(), NewJournalAct.class),
                    ADD_DIARY_COVER_REQUEST);
        } else {
            //let user select diary to write
            startActivityForResult(new Intent(getActivity(), EntryAct.class),
                    ADD_ENTRY_REQUEST);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host does not implement Callback.
        callback = (Callback) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.list);
        userAdapter = new UserAdapter(getActivity(), this);
        recyclerView.setAdapter(userAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // If no profile instance is available yet, the overload that takes a context is called and
        // its result is ignored.
        if (UserProfile.getInstance() == null) {
            UserProfile.getInstance(getActivity());
        }

        loadMyJournal();
        recyclerItems = new ArrayList<>();
        recyclerItems.add(new AppRecyclerView.LoadingItem());
        userAdapter.setItem(recyclerItems);
        // Announces the single loading row that stands in until onPostTask replaces the contents.
        userAdapter.notifyItemRangeInserted(0, 1);
        return view;
    }

    public void loadMyJournal() {
        Log.i(App.Companion.getLOG_I(), "start to load my journal");
        DiariesReader diariesReader = new DiariesReader(getActivity());
        Bundle params = new Bundle();
        AppAsyncTask.Param param = AppAsyncTask.Param.newInstance(READ_MYDIARIES_REQUEST,
                params, this);
        // Runs on the thread pool executor, so the read does not wait behind other AsyncTasks
        // queued on the default serial executor. Its result comes back through onPostTask under
        // READ_MYDIARIES_REQUEST.
        diariesReader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Second step of the new-journal flow: the NewJournalData returned by NewJournalAct is
        // forwarded to EntryAct with the newJournal flag. That activity's OK result then reloads
        // the list below.
        if (requestCode == ADD_DIARY_COVER_REQUEST && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(getActivity(), EntryAct.class);
            intent.putExtra("newJournal", true);
            NewJournalData journalData = data.getParcelableExtra("data");
            intent.putExtra("data", journalData);
            startActivityForResult(intent, ADD_ENTRY_REQUEST);
        }

        // A saved entry or an edited diary reloads everything from storage. Other result codes
        // leave the list as it is.
        if (requestCode == ADD_ENTRY_REQUEST && resultCode == Activity.RESULT_OK) {
            loadMyJournal();
        }
        if (requestCode == EDIT_DIARY_REQUEST && resultCode == Activity.RESULT_OK) {
            loadMyJournal();
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        Log.i(App.Companion.getLOG_I(), "onSuccess call back");
    }

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(FacebookException error) {

    }

    @Override
    public void onUserClick() {
        callback.onUserClick();
    }

    @Override
    public void onDiaryClick(View view, int position) {
        Log.i(App.Companion.getLOG_I(), "on diary click");
        // Only diary rows open the composer; a position that points at another row kind is
        // ignored.
        if (recyclerItems.get(position) instanceof DiaryItem){
            DiaryItem item = (DiaryItem) recyclerItems.get(position);
            Intent intent = new Intent(getActivity(), ComposeJournalAct.class);
            intent.putExtra(App.Companion.getDIARY(), item.diary);
            startActivityForResult(intent, EDIT_DIARY_REQUEST);
        }
    }

    @Override
    public void onItemMenuClick(View view, final int adapterPosition) {
        Log.i(App.Companion.getLOG_I(), "on item menu click");
        // The popup is anchored to the tapped options icon.
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        popupMenu.inflate(R.menu.diary_list_popup);
        popupMenu.setOnMenuItemClickListener(
                new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Uses the adapter position captured when the menu was opened.
                        return performItemMenuAction(menuItem, adapterPosition);
                    }
                }
        );
        popupMenu.show();
    }

    /**
     * Handles only the delete entry and returns false for any other menu item. Deletion waits for
     * the dialog's positive button, and the negative button just dismisses.
     */
    private boolean performItemMenuAction(MenuItem menuItem, final int position) {
        if (menuItem.getItemId() == R.id.delete_item) {
            Log.i(App.Companion.getLOG_I(), "delete item at position " + position);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.delete_journal);
            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteJournal(position);
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        return false;
    }

    private void deleteJournal(int itemPosition) {
        // The row position is stored before the write starts so onPostWrite knows which row to
        // drop. A second deletion started before the first finishes overwrites it.
        if (recyclerItems.get(itemPosition) instanceof DiaryItem) {
            this.itemPosition = itemPosition;
            DiaryItem item = (DiaryItem) recyclerItems.get(itemPosition);
            DiaryWriter writer = new DiaryWriter(getActivity(), item.diary,
                    REMOVE_DIARY_REQUEST, this);
            writer.setRemoveSelf(true);
            writer.execute();
        }
    }

    @Override
    public void onNewJournalClick() {
        callback.onNewJournalClick();
    }

    @Override
    public void onPostTask(int requestCode, boolean success, Bundle results) {
        // Results that arrive after the fragment is detached are dropped, since getString needs an
        // attached fragment. On failure the list keeps its current rows.
        if (requestCode == READ_MYDIARIES_REQUEST && isAdded()) {
            if (!success) {
                Log.wtf(App.Companion.getLOG_I(), "Unable to read diaries");
                return;
            }
            ArrayList<Parcelable> parcelableArrayList = results.getParcelableArrayList(DiariesReader.DIARIES);
            diaries = new ArrayList<>();
            // A missing diary list is treated as empty and produces the add-journal row.
            if (parcelableArrayList != null) {
                for (Parcelable parcelable : parcelableArrayList) {
                    diaries.add((Diary) parcelable);
                }
            }

            // Rebuilds in place so the adapter's reference stays valid. For example, 3 diaries
            // give 4 rows: the label at row 0, then diaries with index 0 to 2 at rows 1 to 3.
            recyclerItems.clear();
            if (diaries.size() == 0) {
                recyclerItems.add(new AddNewJournalItem());
            } else {
                recyclerItems.add(new LabelItem(getString(R.string.my_journal)));
                for(int i = 0; i < diaries.size(); i ++) {
                    recyclerItems.add(new DiaryItem(i, diaries.get(i)));
                }
            }
            userAdapter.notifyDataSetChanged();
            Log.d(App.Companion.getLOG_I(), "finish loading my journal");
        }
    }

    @Override
    public void onPostWrite(int requestCode, Boolean success, Bundle results) {
        if (requestCode == REMOVE_DIARY_REQUEST) {
            if (success) {
                // Skips the update when no row position was recorded.
                if (itemPosition != -1){
                    // The row's diary is removed from the diaries list.
                    if (recyclerItems.get(itemPosition) instanceof DiaryItem){
                        diaries.remove(((DiaryItem) recyclerItems.get(itemPosition)).diary);
                    }
                    recyclerItems.remove(itemPosition);
                    // Removing the last diary also drops the label, and the whole list becomes the
                    // single add-journal row with a full refresh.
                    if (diaries.size() == 0) {
                        recyclerItems.clear();
                        recyclerItems.add(new AddNewJournalItem());
                        userAdapter.notifyDataSetChanged();
                    } else {
                        // Animates the removal, then rebinds the rows from that position onward.
                        userAdapter.notifyItemRemoved(itemPosition);
                        userAdapter.notifyItemRangeChanged(itemPosition, recyclerItems.size());
                    }
                }
                // Cleared only after a successful removal.
                itemPosition = -1;
            }
        }
    }

    /**
     * Must be implemented by the host context. It receives the header and add-journal clicks
     * forwarded from the adapter.
     */
    public interface Callback {
        void onUserClick();
        void onNewJournalClick();
    }
}
