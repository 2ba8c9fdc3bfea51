/*
 * Shows the leaderboard for the current puzzle size by registering a guest with the EllaVia
 * service, submitting the player's best time when one exists, then fetching all-time scores into a
 * list with the local player's entry pinned above it. Control moves through service callbacks:
 * registerGuest leads to onRegisterFinish, which may route through the name dialog and
 * onChangeUsernameFinish, then submitScore leads to onSubmitScoreFinish, then getScore leads to
 * onGetScoreFinish. The loading dialog is shared by all steps, and cancelling it sets a flag that
 * every service callback checks before acting. A failed service step shows a toast and finishes
 * the activity. Scores encode a time as 100000000 minus its seconds, so shorter times give larger
 * scores.
 */
package com.renrimex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrimex.adapters.VerticalSpaceItemDecoration;
import com.renrimex.customComponents.AutoResizeTextView;
import com.renrimex.customComponents.ChangeNameDialog;
import com.renrimex.customComponents.CountDownTimer;
import com.renrimex.helpers.Utils;
import com.renrimex.parsers.SettingsParser;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.ellavia.EllaVia;
import com.ellavia.models.WBGCUser;

import java.util.ArrayList;

public class LeaderboardActivity extends CMSActivity implements EllaVia.EllaViaInterface, ChangeNameDialog.IOnUserNameChanged {

    TextView txtLeaderBoardTitle;
    RelativeLayout rlLocalUserHolder;
    ImageView btnChangeName;
    RecyclerView rvContent;
    /**
     * Guards addItemDecoration so that repeated loads do not stack extra spacing between rows.
     */
    boolean verticalDecorationSpaceAdded = false;
    EllaVia wbgcWorker;
    /**
     * Holds the fetched entries minus a leading local-user entry; it is created once and cleared
     * on later loads, and the adapter reads it.
     */
    ArrayList<WBGCUser> localArrayList;
    /**
     * The entry pinned in rlLocalUserHolder, or null when the first fetched entry is not flagged
     * as the local user.
     */
    WBGCUser localUser;
    /**
     * Names this long or longer are cut to this many characters plus "..."; onCreate resets it by
     * screen size, and the adapter reads it too.
     */
    int MAX_NAME_WIDTH=14;
    ProgressDialog loading;
    ChangeNameDialog changeNameDialog;
    /**
     * Set once the user cancels the loading dialog; each service callback then returns at once,
     * because the activity is already finishing.
     */
    boolean loadingDialogIsCancelled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Screens under 9 inches allow 14 characters; larger screens allow 20.
        MAX_NAME_WIDTH=UIApplication.screenInches< 9 ? 14 : 20;
        txtLeaderBoardTitle= (TextView) findViewById(R.id.txtLeaderBoardTitle);
        txtLeaderBoardTitle.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardTitleColor));
        rlLocalUserHolder= (RelativeLayout) findViewById(R.id.rlLocalUserHolder);
        btnChangeName= (ImageView) findViewById(R.id.btnChangeName);
        rvContent= (RecyclerView) findViewById(R.id.rvContent);
        loading=new ProgressDialog(this);
        loading.setMessage(getString(R.string.txtLoading));
        // The listener is set before registerGuest so that the registration result reaches
        // onRegisterFinish; the identity string depends on whether slideMode equals "yes",
        // ignoring case.
        wbgcWorker=new EllaVia(this);
        wbgcWorker.setListener(this);
        wbgcWorker.registerGuest(SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
        if(!isFinishing()) loading.show();
        // A static hook, so onDestroy clears it only while it still points at this instance.
        ChangeNameDialog.onUserNameChangedListener=this;
        btnChangeName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadChangeNameDialog();
            }
        });
        // Touches outside cannot cancel it, so only the back key can, and that finishes the
        // activity.
        loading.setCanceledOnTouchOutside(false);
        loading.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                loadingDialogIsCancelled=true;
                finish();
            }
        });
    }

    @Override
    public void bannerAvaiableForActionID(String actionID)
    {
        Utils.addBannerToLayout(this,(RelativeLayout) findViewById(R.id.rlAdViewHolder),actionID);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Another instance may have replaced the static listener since; clearing it
        // unconditionally would cut that instance off.
        if(ChangeNameDialog.onUserNameChangedListener==this)ChangeNameDialog.onUserNameChangedListener=null;
    }

    private void loadChangeNameDialog()
    {
        // The spinner is dismissed first so it does not cover the dialog; the dialog is created
        // once and reused on later calls.
        if(loading!=null && loading.isShowing())loading.dismiss();
        if(changeNameDialog==null)changeNameDialog=new ChangeNameDialog(this);
        if(changeNameDialog!=null && !changeNameDialog.isShowing())changeNameDialog.show();
    }

    @Override
    public void onRegisterFinish(boolean isSuccess)
    {
        if(loadingDialogIsCancelled)return;

        if(isSuccess)
        {
            // A stored "registerUser" name means the player chose a name before; without it the
            // name dialog runs first, and onChangeUsernameFinish resumes the same submit-or-fetch
            // path.
            if(UIApplication.prefs.getString("registerUser",null)!=null)
            {
                if(!isFinishing() && loading!=null && !loading.isShowing())
                {
                    loading.show();
                }
                // The best-times array is indexed by dimension minus 3, so dimension 3 uses index
                // 0; Long.MAX_VALUE marks that no time was recorded, in which case scores are only
                // fetched.
                if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension-3]< Long.MAX_VALUE)
                {
                    if(loadingDialogIsCancelled)return;
                    // A best time of 95500 ms becomes 95 seconds by integer division and is sent
                    // as the score "99999905".
                    wbgcWorker.submitScore(String.valueOf(UIApplication.currentChosenDimension),String.valueOf((100000000L -(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension-3]/1000))), false, SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
                }
                else if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension-3]==Long.MAX_VALUE)
                {
                    if(loadingDialogIsCancelled)return;
                    wbgcWorker.getScore(String.valueOf(UIApplication.currentChosenDimension), "alltime", SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
                }
            }
            else
            {
                loadChangeNameDialog();
            }
        }
        else
        {
            // Registration failed, so the screen has nothing to show and closes.
            if(loading!=null && loading.isShowing())loading.dismiss();
            Toast.makeText(this,getString(R.string.registerUserError),Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onGetScoreFinish(boolean isSuccess, ArrayList<WBGCUser> leaders)
    {
        if(loadingDialogIsCancelled)return;

        // A null or empty list is handled as a load error, just like a failed request.
        if(isSuccess && leaders!=null && leaders.size()>0)
        {
            if(localArrayList==null)
            {
                localArrayList=new ArrayList<>();
            }
            else
            {
                localArrayList.clear();
            }
            localArrayList.addAll(leaders);
            // A leading entry flagged as the local user is removed from the list, so it shows only
            // in the pinned header and not again in the list.
            localUser=localArrayList!=null && localArrayList.size()>0 && localArrayList.get(0).isLocalUser() ? localArrayList.remove(0) : null;
            // The rank must parse as an int; a non-numeric rank throws NumberFormatException here.
            if(localUser!=null && Integer.parseInt(localUser.getRank())>0)
            {
                // Inflated without a parent, so the view gets layout params only from addView
                // below; the size changes after addView depend on that order.
                View itemView=getLayoutInflater().inflate(R.layout.leaderboard_item, null);
                AutoResizeTextView txtUserPosition= (AutoResizeTextView) itemView.findViewById(R.id.txtUserPosition);
                AutoResizeTextView txtUserName= (AutoResizeTextView) itemView.findViewById(R.id.txtUserName);
                AutoResizeTextView txtUserBestTime= (AutoResizeTextView) itemView.findViewById(R.id.txtUserBestTime);
                txtUserPosition.setText(localUser.getRank());
                txtUserPosition.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardUserRankColor));
                // With a limit of 14, a 20-character name shows its first 14 characters followed
                // by "...".
                txtUserName.setText(localUser.getName().toString().length()>=MAX_NAME_WIDTH ? localUser.getName().substring(0,MAX_NAME_WIDTH)+"..." : localUser.getName().toString());
                txtUserName.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardUserNameColor));
                if(UIApplication.screenInches<6 && UIApplication.screenWidth<720)txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
                Chronometer chronometer=new Chronometer(LeaderboardActivity.this);
                chronometer.setBase(SystemClock.elapsedRealtime() - (100000000 - Integer.parseInt(localUser.getScore()))*1000);
                txtUserBestTime.setText(chronometer.getText());
                txtUserBestTime.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardUserScoreColor));
                RelativeLayout rlLeaderBordItemRoot= (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
                rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);
                rlLocalUserHolder.removeAllViews();
                rlLocalUserHolder.addView(itemView);
                rlLocalUserHolder.setVisibility(View.VISIBLE);
                // Screens under 6.5 inches use the header height and a 5dp bottom margin; larger
                // ones use a 70dp row at 80% of the screen width.
                if(UIApplication.screenInches<6.5)
                {
                    itemView.getLayoutParams().height=(int) getResources().getDimension(R.dimen.headerHeight);
                    ((RelativeLayout.LayoutParams) itemView.getLayoutParams()).bottomMargin= Utils.convertDipToPixels(5,LeaderboardActivity.this.getApplicationContext());
                }
                else
                {
                    itemView.getLayoutParams().height= Utils.convertDipToPixels(70,getApplicationContext());
                    itemView.getLayoutParams().width=UIApplication.screenWidth*8/10;
                }
            }
            else
            {
                rlLocalUserHolder.setVisibility(View.GONE);
            }

            // The layout manager and adapter are set again on each load, replacing the previous
            // ones.
            rvContent.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            rvContent.setHasFixedSize(true);
            // Spacing of 5dp between rows is added only on the first load.
            if(!verticalDecorationSpaceAdded)
            {
                verticalDecorationSpaceAdded=true;
                rvContent.addItemDecoration(new VerticalSpaceItemDecoration(Utils.convertDipToPixels(5,getApplicationContext())));
            }
            rvContent.setAdapter(new LeaderboardRecyclerAdapter(this, localArrayList));

            if(UIApplication.screenInches>6.5)
            {
                // Matches the 80% width that the pinned row uses on large screens.
                rvContent.getLayoutParams().width=UIApplication.screenWidth*8/10;
            }
            // The timer is used only for onFinish, which dismisses the loading dialog; onTick does
            // nothing.
            new CountDownTimer(500, 100) {
                @Override
                public void onTick(long miliseconds)
                {

                }

                @Override
                public void onFinish()
                {
                    if(loading!=null && loading.isShowing())loading.dismiss();
                }
            }.start();
        }
        else
        {
            // The same error path covers both a failed request and an empty result.
            Toast.makeText(this,getString(R.string.loadingLeaderboardError),Toast.LENGTH_SHORT).show();
            if(loading!=null && loading.isShowing())loading.dismiss();
            finish();
        }
    }

    @Override
    public void onSubmitScoreFinish(boolean isSuccess, String newRank)
    {
        if(loadingDialogIsCancelled)return;

        if(isSuccess && wbgcWorker!=null)
        {
            // After a successful submit the list is fetched again, so it includes the new score.
            wbgcWorker.getScore(String.valueOf(UIApplication.currentChosenDimension), "alltime", SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
        }
        else
        {
            Toast.makeText(this,getString(R.string.loadingLeaderboardError),Toast.LENGTH_SHORT).show();
            if(loading!=null && loading.isShowing())loading.dismiss();
            finish();
        }
    }

    @Override
    public void onChangeUsernameFinish(boolean isSuccessfully)
    {
        if(loadingDialogIsCancelled)return;

        if(isSuccessfully && wbgcWorker!=null)
        {
            // Stores the accepted name under "registerUser", so onRegisterFinish skips the name
            // dialog on later visits.
            UIApplication.editor.putString("registerUser",wbgcWorker.getUserName()).apply();

            if(!isFinishing() && loading!=null && !loading.isShowing())
            {
                loading.show();
            }
            // Same submit-or-fetch choice as onRegisterFinish: a recorded best time is submitted
            // first, otherwise scores are only fetched.
            if(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension-3]<Long.MAX_VALUE)
            {
                wbgcWorker.submitScore(UIApplication.currentChosenDimension+"",String.valueOf((100000000-(UIApplication.currentSelectedPuzzle.arrayOfBestPuzzlePlayedTimesInMillisec[UIApplication.currentChosenDimension-3]/1000))), false, SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
            }
            else
            {
                wbgcWorker.getScore(String.valueOf(UIApplication.currentChosenDimension), "alltime", SettingsParser.slideMode.equalsIgnoreCase("yes") ? getString(R.string.leaderBoardSlideIdentityID) : getString(R.string.leaderBoardIdentityID));
            }
        }
        else
        {
            Toast.makeText(this,getString(R.string.changeUserNameError),Toast.LENGTH_SHORT).show();
            if(loading!=null && loading.isShowing())loading.dismiss();
            finish();
        }
    }

    @Override
    public void onUserNameChanged(String newUserName)
    {
        if(wbgcWorker!=null)
        {
            // The spinner covers the name-change request; its result arrives in
            // onChangeUsernameFinish.
            if(!isFinishing() && loading!=null && !loading.isShowing())loading.show();
            // Runs when the dialog reports a new name; the service call result drives the rest of
            // the flow.
            wbgcWorker.changeUserName(newUserName);
        }
    }

    @Override
    public void onUserNameChangeCancelled()
    {
        // Cancelling the name dialog leaves the screen, since the flow cannot continue without a
        // name.
        if(loading!=null && loading.isShowing()){loading.dismiss();}
        finish();
    }

    /**
     * Binds leaderboard entries to leaderboard_item rows, shows at most 100 of them, and
     * highlights any row flagged as the local user.
     */
    class LeaderboardRecyclerAdapter extends RecyclerView.Adapter<LeaderboardRecyclerAdapter.ItemHolder>
    {
        Activity context;
        /**
         * Wildcard-typed, so onBindViewHolder casts each element back to WBGCUser.
         */
        ArrayList<?> listOfItems;
        LayoutInflater layoutInflater;
        DisplayImageOptions options;
        /**
         * One chronometer is shared by all rows and never started; it only turns seconds into
         * display text.
         */
        Chronometer chronometer;

        public LeaderboardRecyclerAdapter(Activity context, ArrayList<WBGCUser> listOfItems)
        {
            this.context=context;
            layoutInflater=LayoutInflater.from(context);
            this.listOfItems=listOfItems;
            chronometer=new Chronometer(context);
        }

        @Override
        public LeaderboardRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView=layoutInflater.inflate(R.layout.leaderboard_item, parent, false);
            return new ItemHolder(itemView);
        }

        @Override
        public void onBindViewHolder(LeaderboardRecyclerAdapter.ItemHolder holder, int position)
        {
            WBGCUser currentUser= (WBGCUser) listOfItems.get(position);
            holder.txtUserPosition.setText(currentUser.getRank());
            // If building the name throws, for example on a null name, the exception is printed
            // and the recycled row keeps its previous name text.
            try {holder.txtUserName.setText(currentUser.getName().toString().length()>=MAX_NAME_WIDTH ? currentUser.getName().toString().substring(0,MAX_NAME_WIDTH)+"..." : currentUser.getName().toString());}
            catch(Exception ex){ex.printStackTrace();}
            if(UIApplication.screenInches<6 && UIApplication.screenWidth<720)holder.txtUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // A null or empty score shows "no data" rather than being parsed.
            if(currentUser.getScore()==null || currentUser.getScore().equalsIgnoreCase(""))
            {
                holder.txtUserBestTime.setText("no data");
            }
            else
            {
                // The same score-to-time conversion as the pinned row, for example score 99999940
                // shows "01:00".
                chronometer.setBase(SystemClock.elapsedRealtime() - (100000000 - Integer.parseInt(currentUser.getScore()))*1000);
                holder.txtUserBestTime.setText(chronometer.getText());
            }
            // The default background and rank color are set on every bind, because recycled
            // holders may still carry the local user's green styling.
            holder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab);
            holder.txtUserPosition.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardEntryRankColor));
            if(currentUser.isLocalUser())
            {
                holder.rlLeaderBordItemRoot.setBackgroundResource(R.drawable.leaderboard_tab_green);
                holder.txtUserPosition.setTextColor(Color.parseColor("#" + SettingsParser.leaderboardUserRankColor));
            }
        }

        @Override
        public int getItemCount()
        {
            // The list shows min(size, 100) rows, so entries past the hundredth are never bound.
            return (listOfItems.size()<=100) ? listOfItems.size() : 100;
        }

        class ItemHolder extends RecyclerView.ViewHolder
        {
            /**
             * Looked up once per holder so that binding does not repeat findViewById.
             */
            AutoResizeTextView txtUserPosition,txtUserName,txtUserBestTime;
            RelativeLayout rlLeaderBordItemRoot;

            public ItemHolder(View itemView)
            {
                super(itemView);
                txtUserPosition= (AutoResizeTextView) itemView.findViewById(R.id.txtUserPosition);
                txtUserName= (AutoResizeTextView) itemView.findViewById(R.id.txtUserName);
                txtUserBestTime= (AutoResizeTextView) itemView.findViewById(R.id.txtUserBestTime);
                rlLeaderBordItemRoot= (RelativeLayout) itemView.findViewById(R.id.rlLeaderBordItemRoot);
            }
        }
    }


    @Override
    public void onBackPressed()
    {
        // With the name dialog open, back only closes the dialog if a name is already stored;
        // without a stored name it closes the dialog and leaves the screen.
        if(changeNameDialog!=null && changeNameDialog.isShowing())
        {
            if(UIApplication.prefs.getString("registerUser",null)!=null)
            {
                changeNameDialog.dismiss();
            }
            else
            {
                changeNameDialog.dismiss();
                Utils.exitActivityAnimation(LeaderboardActivity.this);
                super.onBackPressed();
            }
        }
        else
        {
            // With no dialog open, back plays the exit animation and leaves normally.
            Utils.exitActivityAnimation(LeaderboardActivity.this);
            super.onBackPressed();
        }
    }
}
