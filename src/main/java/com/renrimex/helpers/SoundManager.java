/*
 * Wraps one SoundPool in a process-wide singleton that loads raw sound resources and plays,
 * pauses, resumes and stops them by resource ID. Each loaded resource is kept as a Sound that
 * pairs the resource ID with the pool's sample ID and with every stream ID returned by play, so
 * later calls act on all streams started for that resource. init must run before loadSounds or any
 * play call, since those use the pool it builds. The on/off flag gates only play and resume; pause
 * and stop always run.
 */
package com.renrimex.helpers;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.widget.Toast;

import com.kovacnicaCmsLibrary.helpers.CMSHelperFunctions;

import java.util.ArrayList;

public class SoundManager {
	
	/**
	 * When false, play and resume calls do nothing and report success.
	 */
	private boolean isSoundOn = true;

	private Context context;
	
	/**
	 * There is only one instance, and it keeps the context passed on the first getInstance call.
	 */
	private static SoundManager soundManager;	
	
	private SoundPool mSoundPool;
	private AudioManager 	mAudioManager;
	
	// Volume levels
	private float curVolume;
	/**
	 * Both channel volumes go to every play call. On Lollipop and later they are 1; before that
	 * they are the music stream level divided by its maximum, so 7 of 15 gives about 0.47 on both
	 * sides.
	 */
	private float maxVolume;
	private float leftVolume;
	private float rightVolume;
	
	/**
	 * Holds one entry per resource ID, searched linearly by getSoundByResID.
	 */
	private ArrayList<Sound> listOfSounds;
	
	private SoundManager(Context context){
		this.context = context;		
		listOfSounds = new ArrayList<SoundManager.Sound>();
	}
	
	/**
	 * Calls after the first ignore their context argument, and the null check is not synchronized.
	 */
	public static SoundManager getInstance(Context context){		
		if(soundManager == null)
			soundManager = new SoundManager(context);
		
		return soundManager;
	}
	
	/**
	 * Calling this again keeps the existing pool, so only the first maxStreams value takes effect.
	 */
	public void init(int maxStreams){		
				
		buildSoundPool(maxStreams);		
		
	}
	
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private SoundPool buildSoundPool(int maxStreams) {
		if(mSoundPool == null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				AudioAttributes audioAttributes = new AudioAttributes.Builder()
		        .setUsage(AudioAttributes.USAGE_GAME)
		        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
		        .build();
		    
				mSoundPool = new SoundPool.Builder()
				.setMaxStreams(maxStreams)
				.setAudioAttributes(audioAttributes)
				.build();
				
				rightVolume = 1;
	        	leftVolume = 1;
			}
			else{
				mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			    curVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			    maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			    leftVolume = rightVolume = curVolume / maxVolume;

				mSoundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
			}
			
			// The listener is empty, so callers get no signal when a sample has finished loading.
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener(){

				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {}
		        
		    });
		}
	    return mSoundPool;
	}
	
	/**
	 * Resources that already have a valid sample ID are skipped, so repeat calls do not load them
	 * twice.
	 */
	public void loadSounds(int... resIDs){
		for(int i=0; i<resIDs.length; i++){
			if(!isSoundLoaded(resIDs[i])) {
				// a failed load (sound ID 0) is tried again
				soundManager.listOfSounds.remove(getSoundByResID(resIDs[i]));
				soundManager.listOfSounds.add(new Sound(resIDs[i], soundManager.mSoundPool.load(soundManager.context, resIDs[i], 1)));			
			}
		}
	}
	
	public void setSoundState(boolean isSoundOn){
		this.isSoundOn = isSoundOn;
	}
	
	public boolean isSoundOn(){
		return isSoundOn;
	}
	
	public boolean isSoundLoaded(int resID){
		Sound s = getSoundByResID(resID);
		
		// SoundPool gives 0 for a sound it could not load
		if(s!=null && s.soundID>0)
			return true;
		else
			return false;
	}
	
	/**
	 * Always returns false, which turns the caller's aggregate result into a failure; the toast
	 * appears only when checkFromGooglePlay returns false.
	 */
	private boolean soundNotLoaded(int resID){
		if(!CMSHelperFunctions.checkFromGooglePlay(context))
		{
			TypedValue text = new TypedValue();		
			context.getResources().getValue(resID, text, true); 
			
			//FIXME: Toast is for debugging purpose
			Toast.makeText(context, Html.fromHtml("<big>Ton<br/>****<big>")+text.string.toString()+Html.fromHtml("****<br><big><b>nije loadovan</b></big>"), Toast.LENGTH_LONG).show();
		}
		return false;
	}
	
	/**
	 * Returns false if any requested resource is not loaded. Once a failure sets the flag, later
	 * successes never set it back.
	 */
	public boolean playSounds(int... resIDs){			
		boolean playedOK = true;
		
		if(isSoundOn)
		{
			for(int i=0; i<resIDs.length; i++){

				if(isSoundLoaded(resIDs[i])){
					Sound s = getSoundByResID(resIDs[i]);
					// Priority 1, loop 0 plays once at normal rate; the stream ID is kept so stop,
					// pause and resume can reach it.
					s.streamID.add(mSoundPool.play(s.soundID, leftVolume, rightVolume, 1, 0, 1f));		
				}
				else
					playedOK = soundNotLoaded(resIDs[i]);
			}
		}
		
		return playedOK;
	}
	
	public boolean playSoundsWithLoop(int... resIDs){
		boolean playedOK = true;
		
		if(isSoundOn)
		{
			for(int i=0; i<resIDs.length; i++){
				if(isSoundLoaded(resIDs[i])){
					Sound s = getSoundByResID(resIDs[i]);
					// A loop count of -1 repeats until stopSounds stops the stream.
					s.streamID.add(mSoundPool.play(s.soundID, leftVolume, rightVolume, 1, -1, 1f));
				}
				else
				{
					playedOK = soundNotLoaded(resIDs[i]);
				}
			}
		}
		
		return playedOK;
	}
	
	public boolean stopSounds(int... resIDs){	
		boolean stoppedOK = true;
		
		for(int i=0; i<resIDs.length; i++){
			
			if(isSoundLoaded(resIDs[i])){
				Sound s = getSoundByResID(resIDs[i]);
				for(int j=0; j<s.streamID.size(); j++)
					mSoundPool.stop(s.streamID.get(j));	
				// Clearing after stopping is the only thing that shrinks this list; each play call
				// adds an entry.
				s.streamID.clear();
			}
			else
			{
				stoppedOK = soundNotLoaded(resIDs[i]);
			}
		}
		
		return stoppedOK;
	}
	
	private Sound getSoundByResID(int resID){
		if(soundManager.listOfSounds!=null && soundManager.listOfSounds.size()>0){
			for(int i=0; i<soundManager.listOfSounds.size(); i++)
				if(soundManager.listOfSounds.get(i).resID==resID)
					return soundManager.listOfSounds.get(i);
		}
		
		return null;
	}
	
	public boolean pauseSounds(int... resIDs){		
		boolean pausedOK = true;
		
		for(int i=0; i<resIDs.length; i++){
			
			if(isSoundLoaded(resIDs[i])){
				Sound s = getSoundByResID(resIDs[i]);
				// Pausing keeps the stream IDs so resumeSounds can find them again.
				for(int j=0; j<s.streamID.size(); j++)
					mSoundPool.pause(s.streamID.get(j));	
				
			}
			else
			{
				pausedOK = soundNotLoaded(resIDs[i]);
			}
		}
		
		return pausedOK;
	}
	
	/**
	 * Gated by isSoundOn, unlike pause and stop, so turning sound off stops paused streams from
	 * resuming.
	 */
	public boolean resumeSounds(int... resIDs){	
		boolean resumedOK = true;
		
		if(isSoundOn)
		{
			for(int i=0; i<resIDs.length; i++){		
				
				if(isSoundLoaded(resIDs[i])){
					Sound s = getSoundByResID(resIDs[i]);
					for(int j=0; j<s.streamID.size(); j++)
						mSoundPool.resume(s.streamID.get(j));	
				}
				else
				{
					resumedOK = soundNotLoaded(resIDs[i]);
				}
			}
		}
		
		return resumedOK;
	}
	
	class Sound{		
		/**
		 * The -1 default is always replaced by the constructor's argument.
		 */
		int soundID = -1;
		int resID;
		ArrayList<Integer> streamID;
		
		public Sound(int resID, int soundID){
			this.resID = resID;
			this.soundID = soundID;
			 
			streamID = new ArrayList<Integer>();
		}
	}
}
