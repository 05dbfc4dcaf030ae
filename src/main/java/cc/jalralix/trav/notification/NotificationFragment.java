/*
 * Lists the stored notifications and opens a matching screen when one is tapped. onCreate starts a
 * NotificationLoader for the full list. The result arrives in onPostTask, which builds the
 * adapter, attaches it, and fades the loading view out and the list in. addNewNotification runs a
 * second, filtered load for one id and prepends that single result to the existing adapter. The
 * two request codes let onPostTask tell the results apart.
 */
package cc.jalralix.trav.notification;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.AppAsyncTask;
import cc.jalralix.trav.explore.diary.ViewJournalAct;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.traveller.TravellerAct;
import cc.jalralix.trav.util.Util;

import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class NotificationFragment extends Fragment implements AppAsyncTask.Callback, NotificationAdapter.Callback{

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Request codes echoed back in onPostTask; 1 marks the full load and 2 marks the single-item
     * load.
     */
    private static final int READ_NOTIFICATION_REQUEST = 1;
    private static final int READ_SINGLE_NOTIFICATION_REQUEST = 2;

    private View loadingContainer;
    private RecyclerView recyclerView;
    /**
     * Short animation duration from Util.getConfigShortAnimTime, used for both fades.
     */
    private int animeDuration;
    /**
     * Null until the first full load succeeds, and single-item results are dropped until then.
     */
    private NotificationAdapter notificationAdapter;

    public NotificationFragment() {
    }

    public static NotificationFragment newInstance(int columnCount) {
        NotificationFragment fragment = new NotificationFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animeDuration = Util.getConfigShortAnimTime(getContext());

        NotificationLoader notificationLoader = new NotificationLoader(getActivity());
        // The empty bundle carries no NOTIFICATION_ID, so the loader returns every stored
        // notification.
        AppAsyncTask.Param param = AppAsyncTask.Param.newInstance(READ_NOTIFICATION_REQUEST, new Bundle(), this);
        notificationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        loadingContainer = view.findViewById(R.id.loading_container);
        recyclerView = view.findViewById(R.id.list);

        // The list starts fully transparent; onPostTask fades it in once the data is bound.
        recyclerView.setAlpha(0);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        return view;
    }


    @Override
    public void onPostTask(int requestCode, boolean success, Bundle data) {
        if (requestCode == READ_NOTIFICATION_REQUEST) {
            // The task can finish after the fragment is detached, and then the result is dropped
            // rather than touching views or the activity.
            if (!isAdded()) return;

            if (!success) {
                Log.i(App.Companion.getLOG_I(), "Failed to load notification");
                return;
            }
            // On a successful full load, the loader always stores the list under NOTIFICATIONS,
            // because this request has no id filter.
            ArrayList<Notification> notifications = data.getParcelableArrayList(NotificationLoader.NOTIFICATIONS);
            if (notifications != null) {
                Log.i(App.Companion.getLOG_I(), "notifications size " + notifications.size());
            }
            notificationAdapter = new NotificationAdapter(getActivity(), notifications, NotificationFragment.this);
            recyclerView.setAdapter(notificationAdapter);
            notificationAdapter.notifyDataSetChanged();

            loadingContainer.animate().alpha(0).setDuration(animeDuration);
            recyclerView.animate().alpha(1).setDuration(animeDuration);
        }
        if (requestCode == READ_SINGLE_NOTIFICATION_REQUEST) {
            if (!isAdded()) return;

            if (!success) {
                Log.i(App.Companion.getLOG_I(), "Failed to load notification");
                return;
            }
            ArrayList<Notification> notifications = data.getParcelableArrayList(NotificationLoader.NOTIFICATIONS);
            if (notifications != null) {
                Log.i(App.Companion.getLOG_I(), "notifications size " + notifications.size());
            }
            // The loader omits the list when no file has the requested id, so a missing list is
            // rejected here along with any size other than exactly 1.
            if (notifications == null || notifications.size() != 1) {
                Log.wtf(App.Companion.getLOG_I(), "notifications size is not 1");
                return;
            }

            // If the full load has not yet created the adapter, the single item is skipped here.
            if (notificationAdapter != null) {
                notificationAdapter.addNotifications(notifications);
                notificationAdapter.notifyItemInserted(0);
            }
        }
    }

    @Override
    public void onItemClick(Notification item) {
        Log.i(App.Companion.getLOG_I(), "on click item");

        // Items without data open the plain news screen with their title; CLEAR_TOP brings back an
        // existing NewsAct in the task instead of stacking a new one above it.
        if (item.data == null){
            Intent launchNews = new Intent(getActivity(), NewsAct.class);
            launchNews.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchNews.putExtra(NewsAct.TITLE, item.title);
            startActivity(launchNews);
        } else {
            // A missing type, or any type other than the two below, makes the tap do nothing.
            String type = item.data.getString(Notification.TYPE);

            if (type != null && type.equals(Notification.TYPE_VIEW_DIARY)) {
                Intent launchViewDiary = new Intent(getActivity(), ViewJournalAct.class);
                // Only the id is copied into the DiaryJson, which is passed to the journal screen
                // under App's DIARY key.
                DiaryJson diary = new DiaryJson();
                diary.id = item.data.getString("id");
                launchViewDiary.putExtra(App.Companion.getDIARY(), diary);
                startActivity(launchViewDiary);
            } else if (type != null && type.equals(Notification.TYPE_VIEW_TRAVELLER)) {
                String id = item.data.getString("id");
                String name = item.data.getString("name");
                String picture = item.data.getString("picture");
                String follower_count = item.data.getString("follower_count");
                String following_user_count = item.data.getString("following_user_count");
                // All five strings must be present; if any one is missing, the tap opens nothing.
                if (id != null && name != null && picture != null && follower_count != null && following_user_count != null) {
                    DiaryJson.User user = new DiaryJson.User();
                    user.id = id;
                    user.name = name;
                    user.picture = picture;
                    user.follower_count = follower_count;
                    user.following_user_count = following_user_count;
                    Intent launchTraveller = new Intent(getActivity(), TravellerAct.class);
                    launchTraveller.putExtra("user", user);
                    startActivity(launchTraveller);
                }
            }
        }
    }

    /**
     * Loads only the stored notification with this id and hands it to onPostTask under
     * READ_SINGLE_NOTIFICATION_REQUEST; it does nothing while the fragment is not added.
     */
    public void addNewNotification(String notificationId){
        if (isAdded()){
            NotificationLoader notificationLoader = new NotificationLoader(getActivity());
            Bundle taskData = new Bundle();
            taskData.putString(Notification.NOTIFICATION_ID, notificationId);
            AppAsyncTask.Param param = AppAsyncTask.Param.newInstance(READ_SINGLE_NOTIFICATION_REQUEST, taskData, this);
            notificationLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        }
    }
}
