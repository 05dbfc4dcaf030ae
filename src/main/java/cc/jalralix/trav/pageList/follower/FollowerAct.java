/*
 * Shows the followers of one journal in a list and lets the user invite people to follow it.
 * Requests share one callback, onComplete, which routes each server response by its request code.
 * Loading the list goes executeRequest, then a FOLLOWER_REQUEST response, then fillInAdapter.
 * Inviting takes three steps in a fixed order: onInviteClick opens a loading dialog and asks for
 * the journal. The journal's response stores mobileDiaryJson and then asks for its owner's
 * profile. The profile's response builds the invitation email from both. The loading dialog and
 * mobileDiaryJson are shared across these steps.
 */
package cc.jalralix.trav.pageList.follower;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cc.jalralix.trav.R;
import cc.jalralix.trav.app.InviteBottomSheet;
import cc.jalralix.trav.app.ServerRequest;
import cc.jalralix.trav.explore.diary.MobileDiaryJson;
import cc.jalralix.trav.explore.list.model.DiaryJson;
import cc.jalralix.trav.profile.UserProfile;
import cc.jalralix.trav.traveller.TravellerAct;
import cc.jalralix.trav.user.follow.FollowItem;
import cc.jalralix.trav.util.AppRecyclerView;
import cc.jalralix.trav.util.LoadingDialog;
import cc.jalralix.trav.util.UILoader;
import cc.jalralix.trav.util.Util;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.gson.Gson;

import java.util.ArrayList;

import world.trav.App;
import world.trav.util.Log;

public class FollowerAct extends AppCompatActivity implements ServerRequest.Callback, FollowerAdapter.Callback, InviteBottomSheet.Callback {
    private RecyclerView recyclerView;
    private UILoader loader;
    /**
     * The adapter receives this same list, and onUserClick reads from it by adapter position, so
     * it must match what is on screen.
     */
    private ArrayList<AppRecyclerView.Item> items;
    private DiaryJson.User[] followers;
    public static final String DIARY_ID = "diaryId";
    public static final String DIARY_STATUS = "diaryStatus";

    private String diaryId;
    private String diaryStatus;
    private UserProfile userProfile;
    private InviteBottomSheet inviteBottomSheet;
    /**
     * Each request code picks one branch of onComplete; the four values are distinct, so a
     * response matches exactly one branch.
     */
    public static final int FOLLOWER_REQUEST = 0;
    private static final int INVITE_REQUEST = 1;
    private static final int DIARY_REQUEST = 2;
    private static final int DIARY_USERPROFILE_REQUEST = 3;
    /**
     * Set by the journal response before the profile request is sent; both the profile request and
     * the email builder read it.
     */
    private MobileDiaryJson mobileDiaryJson;
    /**
     * Created in onInviteClick; every ending of the invite chain, success or failure, dismisses
     * it.
     */
    private LoadingDialog loadingDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.invite);
        Toolbar toolbar= (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar=getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        recyclerView=(RecyclerView)findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Switches between the loading container and the list, and can show an error with a retry
        // action.
        loader=new UILoader(this,findViewById(R.id.loading_container),findViewById(R.id.recyclerView));
        loader.showLoader();
        diaryId=getIntent().getStringExtra(DIARY_ID);
        diaryStatus=getIntent().getStringExtra(DIARY_STATUS);
        userProfile=UserProfile.getInstance(this);
        executeRequest();
    }

    private void executeRequest(){
        ServerRequest request=new ServerRequest(this,FOLLOWER_REQUEST,this);
        ServerRequest.Task task=new ServerRequest.Task();
        // A null or "public" status uses the public endpoint, and any other value uses the private
        // one. For example, with diaryId "abc" and a null status the path is
        // "api/m/diary/abc/public_follower".
        if(diaryStatus==null||diaryStatus.equals("public")){
            task.api="api/m/diary/"+diaryId+"/public_follower";
        }else {
            task.api="api/m/diary/"+diaryId+"/private_follower";
        }
        Log.i(App.Companion.getLOG_I(),"task api "+task.api);
        // Runs on the shared thread pool, so it does not wait behind other AsyncTasks on the
        // serial default executor.
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,task);
    }
    //region options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.invite_menu,menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
            {
                onBackPressed();
                return true;
            }
            case R.id.action_invite:{
                // Starts the same invite chain as the bottom sheet, through the shared request
                // code.
                onInviteClick(INVITE_REQUEST);
                return true;
            }
            default:return super.onOptionsItemSelected(item);
        }
    }
    //endregion

    @Override
    public void onComplete(int requestCode, Boolean result, final Bundle data) {
        // Last step of the invite chain. There is no check on result here; a missing returnString
        // is treated as the failure.
        if(requestCode==DIARY_USERPROFILE_REQUEST){
            String data_string=data.getString("returnString");
            if(data_string==null){
                Snackbar.make(recyclerView,"Unable to retrieve user profile",Snackbar.LENGTH_LONG).show();
                loadingDialog.dismiss();
                return;
            }
            Log.i(App.Companion.getLOG_I(),data_string);
            try {
                DiaryJson.User user=new Gson().fromJson(data_string,DiaryJson.User.class);
                String createdAtFormatted;
                // If the date cannot be parsed or formatted, the raw created_at text is shown
                // instead.
                try{
                    createdAtFormatted=Util.getPrettyDate(Util.MobileDiaryJson.getStandardDate(mobileDiaryJson.created_at));
                }catch (Exception e){
                    createdAtFormatted=mobileDiaryJson.created_at;
                }
                // Every interpolated value passes through htmlText so journal or user text cannot
                // break the markup. The link placeholder is left as a literal token for the
                // invitation system to fill in.
                String email_html="<html><body style='font-family:arial;color:#666;margin:0px;width:100%;box-sizing: border-box;'><a href='%%APPINVITE_LINK_PLACEHOLDER%%' style='text-decoration:none;color:#666;'><div style='border:1px solid #666;width:100%;background-color:#fff'><img style='width:100%;height:auto;display:block' src='"+htmlText(mobileDiaryJson.cover.local_source)+"'/><div style='margin-left:20px'><h2 style='margin-bottom:0px;'>"+htmlText(mobileDiaryJson.name)+"</h2><p style='font-size:smaller;margin-top:0px'>"+htmlText(createdAtFormatted)+"</p><table><tr><td><img style='width:50px;height:50px;-moz-border-radius:25px;-webkit-border-radius:25px;border-radius:25px' src='"+htmlText(user.picture)+"' /></td><td><span style='margin-left:6px'>"+htmlText(user.name)+"</span></td></tr></table><p>"+htmlText(mobileDiaryJson.about)+"</p></div></div></a><a style='display:block;margin-top:30px;text-align:center' href='https://play.google.com/store/apps/details?id=APP_PACKAGE_ID'><img src='http://www.journal-site.example/images/Play_Store_Badge.png' style='width:100px'/></a></body></html>";
                String deepLink=ServerRequest.buildUrl(this,"/journal/"+diaryId+"/invite_follow");
                Log.i(App.Companion.getLOG_I(),"deep link "+deepLink);
                Intent intent = new AppInviteInvitation.IntentBuilder(getString(R.string.invitation_title))
                        .setMessage(getString(R.string.journal_invitation_message))
                        .setDeepLink(Uri.parse(deepLink))
                        .setEmailHtmlContent(email_html)
                        .setEmailSubject(getString(R.string.invite_email_subject))
                        .build();
                // The literal 1 equals INVITE_REQUEST, so onActivityResult handles the
                // invitation's outcome.
                startActivityForResult(intent, 1);
                loadingDialog.dismiss();
            }catch (Exception e){
                loadingDialog.dismiss();
                Snackbar.make(recyclerView,"Unable to parse user profile",Snackbar.LENGTH_LONG).show();
            }
        }
        // Second step of the invite chain. It needs both a successful result and a non-null body.
        if(requestCode==DIARY_REQUEST){
            if(!result){
                Snackbar.make(recyclerView,"Unable to retrieve journal",Snackbar.LENGTH_LONG).show();
                loadingDialog.dismiss();
                return;
            }else {
                String data_string=data.getString("returnString");
                if(data_string==null){
                    Snackbar.make(recyclerView,"Unable to retrieve journal",Snackbar.LENGTH_LONG).show();
                    loadingDialog.dismiss();
                    return;
                }
                // A body of "[]" means no journal came back. The indefinite snackbar stays until
                // the user dismisses it.
                if(data_string.equals("[]")){
                    Snackbar.make(recyclerView,"diary is either not exist or has been removed",Snackbar.LENGTH_INDEFINITE).show();
                    loadingDialog.dismiss();
                    return;
                }
                try {
                    mobileDiaryJson=new Gson().fromJson(data_string,MobileDiaryJson.class);
                    // On success the dialog stays open, because the profile response will close
                    // it.
                    executeDiaryUserProfileRequest();
                }catch (Exception e){
                    Snackbar.make(recyclerView,"Unable to parse journal",Snackbar.LENGTH_LONG).show();
                    loadingDialog.dismiss();
                    return;
                }
            }
        }
        if(requestCode==FOLLOWER_REQUEST){
            if(!result){
                Log.wtf(App.Companion.getLOG_I(),"Failed to get following from server");
                // The retry action shows the loader again and re-sends the same follower request.
                loader.showLoadError("Oops! Unable to load follower.", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loader.showLoader();
                        executeRequest();
                    }
                });
                return;
            }else {
                String data_string=data.getString("returnString");
                if(data_string==null){
                    Log.wtf(App.Companion.getLOG_I(),"Return data is null");
                    // The loader is left as it was, so the loading view stays on screen.
                    return;
                }
                try {
                    Gson gson=new Gson();
                    followers= gson.fromJson(data.getString("returnString"),DiaryJson.User[].class);
                }catch (Exception e){
                    Log.wtf(App.Companion.getLOG_I(),"json parsing error");
                    Snackbar.make(recyclerView,"Unable to parse follower",Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The parsed array is also kept in the followers field.
                fillInAdapter(followers);
            }
        }
    }
    /**
     * String.valueOf turns a null field into the text "null" before encoding, so a missing name
     * shows as "null" rather than failing.
     */
    private static String htmlText(Object value){
        return TextUtils.htmlEncode(String.valueOf(value));
    }
    private void fillInAdapter(DiaryJson.User[] followers){
        // The item list and adapter are rebuilt on every load rather than updated in place.
        items=new ArrayList<>();
        for(DiaryJson.User user:followers){
            items.add(new FollowItem(user));
        }
        loader.showContent();
        FollowerAdapter adapter=new FollowerAdapter(this,items,this);
        recyclerView.setAdapter(adapter);
        TextView emptyTextview= (TextView) findViewById(R.id.recyclerViewText);
        // With no followers, the invite prompt is shown only when a user profile exists. Tapping
        // it opens the bottom sheet, whose callback reaches onInviteClick.
        if(items.size()==0){
            if(userProfile!=null){
                emptyTextview.setText(getString(R.string.invite_friends_to_follow));
                emptyTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        inviteBottomSheet=new InviteBottomSheet();
                        inviteBottomSheet.show(getSupportFragmentManager(),"invite");
                    }
                });
            }
        }else {
            emptyTextview.setVisibility(View.GONE);
        }

    }

    @Override
    public void onUserClick(int position) {
        // Only follower items open a traveller page; other item types are ignored.
        if((items.get(position) instanceof FollowItem)){
            FollowItem followItem=(FollowItem)items.get(position);
            Intent intent=new Intent(this,TravellerAct.class);
            intent.putExtra("user",followItem.user);
            startActivity(intent);
            return;
        }
    }

    @Override
    public void onInviteClick(int option) {
        if(option==INVITE_REQUEST){
            // Closes the sheet when the invite was started from the empty-list prompt.
            if(inviteBottomSheet!=null)inviteBottomSheet.dismiss();
            loadingDialog=new LoadingDialog();
            Bundle args=new Bundle();
            args.putString("loadingMessage","Retrieving journal");
            loadingDialog.setArguments(args);
            loadingDialog.show(getSupportFragmentManager(),"loadingDialog");
            // First step of the invite chain. Its response arrives in onComplete under
            // DIARY_REQUEST.
            executeDiaryRequest();
        }
    }
    private void executeDiaryRequest(){
        ServerRequest request=new ServerRequest(this,DIARY_REQUEST,this);
        ServerRequest.Task task=new ServerRequest.Task();
        task.api="api/direct_diary/"+diaryId;
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,task);
    }
    private void executeDiaryUserProfileRequest(){
        ServerRequest request=new ServerRequest(this,DIARY_USERPROFILE_REQUEST,this);
        // An empty data bundle is attached to this request, unlike the other two.
        Bundle bundle=new Bundle();
        request.setDataBundle(bundle);
        ServerRequest.Task task=new ServerRequest.Task();
        task.api="api/m/user/"+mobileDiaryJson.user_id;
        task.httpMethod="GET";
        request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,task);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the invitation's result is looked at, and a failure is only logged.
        if(requestCode==INVITE_REQUEST){
            if(resultCode!=RESULT_OK){
                //not successful
                Log.wtf(App.Companion.getLOG_I(),"Unable to send app invite");
            }
        }
    }
}
