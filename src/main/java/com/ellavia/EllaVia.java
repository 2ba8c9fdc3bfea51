/*
 * Client entry point that keeps the player's identity in the "wbgcpref" shared preferences and
 * runs each leaderboard request (register, fetch scores, submit score, rename) on a background
 * AsyncTask. Each request method builds a new WorkTaskParser, fills its fields and executes it
 * with an operation code as first parameter: 0 register, 1 fetch scores, 2 submit, 3 rename. The
 * task does the network work through a WBGCParser. On the UI thread it then reports the result to
 * the listener given to setListener, and drops it if none is set.
 */
package com.ellavia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavia.models.WBGCFailScore;
import com.ellavia.models.WBGCUser;
import com.ellavia.parsers.WBGCParser;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EllaVia {
	
	/**
	 * Read when a task finishes, not when it starts, so a listener set while a request is running
	 * still receives that request's callback.
	 */
	private EllaViaInterface mInterface;
	
	private Context mContext;
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor sharedEditor;
	
	public EllaVia(Context con) {
		mContext=con;
		// Same preference file that WBGCParser opens, so user id, name and the failed-score list
		// written there are visible here.
		sharedPref = mContext.getSharedPreferences("wbgcpref", Context.MODE_PRIVATE);
		sharedEditor=sharedPref.edit();
	}

	/**
	 * Callbacks run on the UI thread; status is true when the server answered with status YES, or
	 * when the parser skipped the request locally.
	 */
	public interface EllaViaInterface{
		public void onRegisterFinish(boolean status);
		public void onGetScoreFinish(boolean status, ArrayList<WBGCUser> scores);
		public void onSubmitScoreFinish(boolean status, String rank);
		public void onChangeUsernameFinish(boolean status);
	}
	
	public void setListener(EllaViaInterface listener) {
		mInterface=listener;
	}
	
	/**
	 * Register new guest user to ellaVia
	 * @param userName username for user - can be empty string
	 */
	public void registerGuest(String app_identity, String... userName) {
		// An empty Facebook id marks a guest registration; WBGCParser.register then skips the
		// network if a user id is already stored.
		WorkTaskParser parserTask=new WorkTaskParser();
		parserTask.setFaceID("");
		// Only exactly one extra argument is taken as the name: registerGuest("id") and
		// registerGuest("id","a","b") both register with an empty name.
		if(userName!=null && userName.length==1)
			parserTask.setUserName(userName[0]);
		else
			parserTask.setUserName("");
		parserTask.setIdentityID(app_identity);
		parserTask.execute(0);
	}
	
	/**
	 * Register new facebook user to ellaVia
	 * @param fbID facebook id
	 * @param userName facebook username for user
	 */
	public void registerFbUser(String fbID, String userName, String app_identity) {
		// With a null or empty Facebook id no task starts and the listener gets no
		// onRegisterFinish call.
		if(fbID!=null && fbID.length()>0) {
			WorkTaskParser parserTask=new WorkTaskParser();
			parserTask.setFaceID(fbID);
			parserTask.setUserName(userName);
			parserTask.setIdentityID(app_identity);
			parserTask.execute(0);
		}
	}
	
	public void getScore(String discipline, String period, String app_identity) {
		WorkTaskParser parserTask=new WorkTaskParser();
		parserTask.setDisciplineID(discipline);
		parserTask.setIdentityID(app_identity);
		parserTask.setPeriod(period);
		// Code 1 also resends stored failed scores before fetching.
		parserTask.execute(1);
	}
	
	public void submitScore(String discipline, String score, boolean save, String app_identity) {
		WorkTaskParser parserTask=new WorkTaskParser();
		parserTask.setDisciplineID(discipline);
		parserTask.setScore(score);
		parserTask.setIdentityID(app_identity);
		parserTask.setSave(save);
		// Second parameter 0 makes the task use the plain submit script; only 1 asks the server
		// for a rank.
		parserTask.execute(2,0);
	}

    public void submitScoreWithRank(String discipline, String score, boolean save, String app_identity) {
        WorkTaskParser parserTask=new WorkTaskParser();
        parserTask.setDisciplineID(discipline);
        parserTask.setScore(score);
        parserTask.setIdentityID(app_identity);
        parserTask.setSave(save);
        parserTask.execute(2,1);
    }
	
	/** Use to logOut user */
	public void logOut() {
		// A user id of "0" is what WBGCParser treats as no user, so later fetch, submit and rename
		// calls skip the network and report success. Putting null removes the name key, so
		// getUserName falls back to an empty string. The failed-score list is left in place.
		sharedEditor.putString("wbgcprefUserid", "0");
		sharedEditor.putString("wbgcprefFacebookid", "0");
		sharedEditor.putString("wbgcprefUserName", null);
		sharedEditor.commit();
	}

	/**
	 * Changes username for user
	 * @param userName new username
	 */
	public void changeUserName(String userName) {
		// The task's identityId stays at the package name here, and WBGCParser.changeUserName does
		// not send it.
		WorkTaskParser parserTask=new WorkTaskParser();
		parserTask.setUserName(userName);
		parserTask.execute(3);
	}
	
	/**
	 * Method to get user name
	 * @return String username
	 */
	public String getUserName() {
		// The name is written by WBGCParser when a successful response contains a user element.
		return sharedPref.getString("wbgcprefUserName", "");
	}
	
	/**
	 * An AsyncTask instance can run only once, so every request method creates a new one. The
	 * setters must be called before execute.
	 */
	private class WorkTaskParser extends AsyncTask<Integer, Integer, Integer> {
		
		private String faceID="";
		private String userName="";
		private String disciplineID="0";
		private String period="0";
		private String score="0";
		private boolean save=false;
		/**
		 * Default identity used when no setter overrides it; evaluated per task from the outer
		 * context.
		 */
		private String identityId = mContext.getPackageName();
		
		private WBGCParser mParser;
		
		public WorkTaskParser() {
			// A new parser per task means status, scores and rank start empty for every request.
			mParser=new WBGCParser(mContext);
		}
		
		public void setFaceID(String fbID) {faceID=fbID;}
		public void setUserName(String name) {userName=name;}
		public void setDisciplineID(String id) {disciplineID=id;}
		public void setPeriod(String per) {period=per;}
		public void setScore(String sc) {score=sc;}
		public void setSave(boolean s) {save=s;}
		public void setIdentityID(String iid) {identityId=iid;}
		
		@Override
		protected Integer doInBackground(Integer... params) {
			// Status is reset so each request starts out as not successful until a response says
			// otherwise.
			mParser.setStatus(false);
			switch (params[0]) {
			case 0:
				mParser.register(faceID, userName, identityId);
				break;
			case 1:
                //test if some score is failed, and submit it now
                ArrayList<WBGCFailScore> array = listOfFailedScore();
                // Each resend uses the plain submit; WBGCParser removes the entry on success or
                // keeps it on failure.
                if (array != null) {
                    for (int i = 0; i < array.size(); i++) {
                        mParser.submitScore(array.get(i).getDisciplineID(), array.get(i).getScore(),array.get(i).isSave(), identityId,false);
                    }
                }

				// Resets the status left by the resends so the listener sees only the outcome of
				// the main request.
				mParser.setStatus(false);
				mParser.getScore(disciplineID, period, identityId);
				break;
			case 2:
				//test if some score is failed, and submit it now
				ArrayList<WBGCFailScore> scores = listOfFailedScore();
				if (scores!=null) {
					for (int i=0; i<scores.size(); i++) {
						mParser.submitScore(scores.get(i).getDisciplineID(), scores.get(i).getScore(),scores.get(i).isSave(), identityId,false);
					}
				}

				mParser.setStatus(false);
                if(params.length==2 && params[1]==1)
                    mParser.submitScore(disciplineID, score, save, identityId,true);
                else
                    mParser.submitScore(disciplineID, score, save, identityId,false);
				break;
			case 3:
				mParser.setStatus(false);
				mParser.changeUserName(userName);
				break;
			}
			// The returned operation code lets onPostExecute pick the matching callback.
			return params[0];
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case 0:
				if(mInterface!=null)
					mInterface.onRegisterFinish(mParser.isStatus());
				break;
			case 1:
				if(mInterface!=null)
					mInterface.onGetScoreFinish(mParser.isStatus(), mParser.getScores());
				break;
			case 2:
				if(mInterface!=null)
					mInterface.onSubmitScoreFinish(mParser.isStatus(), mParser.getCurrentRank());
				break;
			case 3:
				if(mInterface!=null)
					mInterface.onChangeUsernameFinish(mParser.isStatus());
				break;
			}
		}
		
		
	}
	
	/**
	 * Returns null when nothing has been stored, otherwise the Gson list written by
	 * WBGCParser.saveFailScoreListToPref.
	 */
	private ArrayList<WBGCFailScore> listOfFailedScore() {
		ArrayList<WBGCFailScore> scoresFailList=null;
		//read stored scores that failed to submit, if any
		String json = sharedPref.getString("wbgcprefScoreFail", null);
		Gson gson = new Gson();
		if (json!=null) {
			Type type = new TypeToken<List<WBGCFailScore>>() {}.getType();
			scoresFailList=gson.fromJson(json, type);
		}
		return scoresFailList;
	}

}
