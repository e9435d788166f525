/*
 * A compound view that plays one voicemail from a Uri, with play and pause buttons, a seek bar,
 * time labels and an earpiece or speaker toggle. setVoicemailUri must run before play, pause or
 * release, since it creates the player, wake lock and audio manager they use. It prepares the
 * player in the background; onPrepared enables the controls and may start playback. play sets the
 * audio mode, starts the player and begins a polling loop that refreshes the bar and labels every
 * 100 ms while playing. Completion, error, pause and release each drop the wake lock and restore
 * normal audio mode, and all but pause also stop the polling.
 */
package com.obmemex.pelsavex.voicemail;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;

/**
 * The layout it inflates must contain every widget looked up in initView, because disableView and
 * enableView use them without null checks.
 */
public class CustomVoicemailPlayer extends LinearLayout {

	/*
	 * audio player
	 */
	
	/** media play object */
	MediaPlayer mMediaPlayer;
	
	/** voice mail location in the phone */
	Uri mUri;
	
	/** in order to control the behavor of speaker/earpiece */
	AudioManager mAudioManager;
	
	/** keeps the screen on during playback */
	PowerManager.WakeLock mWakeLock;
	
	/** control screen on/off */
	PowerManager mPowerManager;
	
	/*
	  UI widgets  
	*/
	
	/** current progress time text */
	TextView  mCurrentTime;
	
	/** end of time text */
	TextView  mEndTime;
	
	/** play button */
	ImageButton mPlayButton;
	
	/** pause button */
	ImageButton mPauseButton;
	
	/** mute button */
	ImageButton mMuteButton;
	
	/** speaker button */
	ImageButton mSoundButton;
	
	/** voice mail play progress bar */
	SeekBar mProgress;
	
	/*
	 * string formate builder and formate tools for time formating
	 */
	StringBuilder mFormatBuilder;
	/**
	 * Writes into mFormatBuilder, so stringForTime clears the builder before each use to keep
	 * earlier output from piling up.
	 */
	Formatter mFormatter;
	
	/** update GUI */
	private Handler mHandler =  new Handler();
	
	/** if true user is dragging the progress bar and not need to update
	    the progress datas */
	private boolean mDragging = false;
	
	/** phone call settings in user preferences */
	private SharedPreferences mSharedPreferences;
	
	/** earpiece mode preference get from user preference */
	private boolean earPieceMode = true;
	
	/** context  */
	Context context;
	
	/** only update the progress bar, update current time and total time */
	private Runnable updateProgressBar = new Runnable() {
		// Reschedules itself only while the player is playing, so the loop ends by itself once
		// playback stops; callers also cancel it with removeCallbacks.
		public void run() {
			try{
				setProgress();
				if(mMediaPlayer.isPlaying()) {
					mHandler.postDelayed(updateProgressBar, 100); 
				}
			}catch(IllegalStateException ex){
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Each constructor stores the context and preferences before initView, which needs the context
	 * to inflate the layout.
	 */
	public CustomVoicemailPlayer(Context context) {
		super(context);
		this.context = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		initView();
	}
	
	public CustomVoicemailPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		initView();
	}
	
	public CustomVoicemailPlayer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		initView();
	}
	
	/**
	 * Uses mWakeLock and mAudioManager, which exist only after setVoicemailUri has run at least
	 * once.
	 */
	public void releaseVoicemailPlayer() {
		disableView();
		
		if(mWakeLock.isHeld() ){
			mWakeLock.release();
		}
		
		mHandler.removeCallbacks(updateProgressBar);
		mAudioManager.setMode(AudioManager.MODE_NORMAL);
		
		if(mMediaPlayer != null) {
			mMediaPlayer.release();
		}
	}
	
	/**
	 * Creates a new player each call, releasing the previous one, and prepares it in the
	 * background; controls stay disabled until onPrepared enables them. The earpiece preference
	 * defaults to true when unset.
	 */
	public void setVoicemailUri(Uri uri, boolean autoplay) {
		// A second call releases the old player first; the bar is reset by hand because
		// setProgress only ever moves it forward.
		if (mMediaPlayer != null) {
			releaseVoicemailPlayer();
			mProgress.setProgress(0);
		}
		mUri = uri;
		mPowerManager   = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mAudioManager   = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		mWakeLock       = mPowerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "VoicemailWakeLock");
		// The earpiece choice is read again on each new voicemail, so toggles made on an earlier
		// one are replaced by the stored preference.
		earPieceMode    = mSharedPreferences.getBoolean(context.getString(R.string.PREF_KEY_EARPIECE_MODE_ENABLED), true);
		mMediaPlayer    = new MediaPlayer();	
		// mUri must be set before this call, since initMediaPlayer passes it to setDataSource.
		initMediaPlayer(autoplay);
	}
	
	/**
	 * Attaches the listeners, then sets the data source and starts async preparation. If any step
	 * throws, the error is only logged and onPrepared never fires, so the controls stay disabled.
	 */
	private void initMediaPlayer(final boolean autoplay) {
		try {
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mWakeLock.isHeld() ){
						mWakeLock.release();
					}

					mHandler.removeCallbacks(updateProgressBar);
					// As on pause, earpiece routing is not left to other audio.
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					// Rewinding lets the next play start from the beginning; the bar and time are
					// zeroed directly because setProgress would not move the bar back.
					mp.seekTo(0);
					updatePausePlay();
					mProgress.setProgress(0);
					mCurrentTime.setText(stringForTime(0));
				}
			});
			
			mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
				
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					Log.v("VmPlayer", "on error");
					// The controls are enabled only once the voicemail was prepared.
					boolean prepared = mPlayButton.isEnabled();
					disableView();
					
					if(mWakeLock.isHeld() ){
						mWakeLock.release();
					}

					mHandler.removeCallbacks(updateProgressBar);
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					// After an error the player must be reset and prepared again before it can be
					// used, so the listeners are reattached and the data source reloaded with
					// autoplay off. A voicemail that failed to prepare, such as a corrupt file,
					// would only fail again, so it is left unprepared.
					mp.reset();
					if (prepared)
						initMediaPlayer(false);
					updatePausePlay();
					mProgress.setProgress(0);
					mCurrentTime.setText(stringForTime(0));
					// Returning true marks the error as handled, so MediaPlayer does not go on to
					// call the completion listener.
					return true;
				}
			});
			
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				
				@Override
				public void onPrepared(MediaPlayer mp) {
					try{
						enableView();
						mEndTime.setText(stringForTime(mp.getDuration()));
						
						// autoplay is the value captured when initMediaPlayer was called; the
						// error path reloads with false, so recovery never starts playback on its
						// own.
						if(autoplay) {
							play();
						}
					}catch(IllegalStateException ex) {
						ex.printStackTrace();
					}
				}
			});
			
			mMediaPlayer.setDataSource(context, mUri);
			// Returns at once; the prepared or error listener is called later.
			mMediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void initView(){
		// Attaching to this view makes the layout's widgets its children, so the findViewById
		// calls below find them.
		LayoutInflater.from(context).inflate(R.layout.voicemail_player, this, true);
		mFormatBuilder = new StringBuilder();
		mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
		
		mCurrentTime = (TextView)findViewById(R.id.currentTime);
		mEndTime     = (TextView)findViewById(R.id.totalTime);
		
		mPlayButton  =  (ImageButton)findViewById(R.id.playButton);
		if(mPlayButton != null){
			mPlayButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					play();
				}
			});
		}
		
		mPauseButton =  (ImageButton)findViewById(R.id.pauseButton);
		if(mPauseButton != null){
			mPauseButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					pause();
				}
			});
		}
		
		mMuteButton  =  (ImageButton)findViewById(R.id.muteButton);
		if(mMuteButton != null){
			mMuteButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeToEarPieceMode();
				}
			});
		}
		
		mSoundButton =  (ImageButton)findViewById(R.id.soundButton);
		if(mSoundButton != null){
			mSoundButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					changeToSpeakerMode();
				}
			});
		}
		
		mProgress    =  (SeekBar)findViewById(R.id.mediaProgress);
		if(mProgress != null){
			if(mProgress instanceof SeekBar){
				mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
						// While mDragging is set, setProgress skips its update so the poller does
						// not pull the thumb away from the finger.
						mDragging = true;
						mHandler.removeCallbacks(updateProgressBar);
					}
					
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
						if(fromuser){
							try{
								long duration = mMediaPlayer.getDuration();
								// Maps the 0 to 1000 bar onto milliseconds; duration is a long, so
								// the product cannot overflow. Example: progress 250 with a 60000
								// ms voicemail gives 15000 ms, shown as 00:15.
								long newposition = (progress * duration / mProgress.getMax());
								mMediaPlayer.seekTo((int)newposition);
								
								if(mCurrentTime != null){
									mCurrentTime.setText(stringForTime((int)newposition));
								}
							}catch(IllegalStateException ex){
								ex.printStackTrace();
							}
						}
					}
					
					@Override
					public void onStopTrackingTouch(SeekBar bar) {
						// Polling restarts even when paused; the runnable then runs once and stops
						// because the player is not playing.
						mDragging = false;
						setProgress();
						updatePausePlay();
						mHandler.postDelayed(updateProgressBar, 100);
					}
				});
			}
			// A range of 0 to 1000 gives the bar a resolution of a tenth of a percent of the
			// length.
			mProgress.setMax(1000);
		}
		
		// Controls stay disabled until the prepared listener enables them.
		disableView();
	}
	
	private void disableView(){
		mPlayButton.setEnabled(false);
		mPauseButton.setEnabled(false);
		mMuteButton.setEnabled(false);
		mSoundButton.setEnabled(false);
		mProgress.setEnabled(false);
	}
	
	private void enableView(){
		mPlayButton.setEnabled(true);
		mPauseButton.setEnabled(true);
		mMuteButton.setEnabled(true);
		mSoundButton.setEnabled(true);
		mProgress.setEnabled(true);
	}
	
	/**
	 * When earpiece mode is on, the sound button is shown to switch to the speaker; otherwise the
	 * mute button is shown to switch back.
	 */
	public void updateEarpieceButtonView() {
		if (earPieceMode) {
			mSoundButton.setVisibility(View.VISIBLE);
			mMuteButton.setVisibility(View.GONE);
		} else {
			mSoundButton.setVisibility(View.GONE);
			mMuteButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void updatePausePlay(){
		try{
			if(mMediaPlayer.isPlaying()){
				mPauseButton.setVisibility(View.VISIBLE);
				mPlayButton.setVisibility(View.GONE);
			} else {
				mPlayButton.setVisibility(View.VISIBLE);
				mPauseButton.setVisibility(View.GONE);
			}
		}catch(IllegalStateException ex){
			ex.printStackTrace();
			// If the player's state makes isPlaying throw, the play button is shown.
			mPlayButton.setVisibility(View.VISIBLE);
			mPauseButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Check if the bluetooth device
	 * is connected to the phone.
	 * return boolean
	 */
	public boolean isBluetoothConnected() {
		boolean retval = false;
		try {
			// Any exception, for example on a device where getDefaultAdapter returns null, leaves
			// the result false.
			if (BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothHeadset.HEADSET) ==
				BluetoothHeadset.STATE_CONNECTED) {
				retval = true;
			}else {
				retval = false;
			}
		} catch(Exception e){}
		return retval;
	}
	
	public void play(){
		// Playback is refused while a call is active and a toast explains why.
		if(mAudioManager.getMode() == AudioManager.MODE_IN_CALL) {
			Toast.makeText(context, context.getResources().getString(R.string.not_allow_playback_in_call), Toast.LENGTH_LONG).show();
		}else{
			try{
				Log.v("VmPlayer", "bluetooth:"+isBluetoothConnected());
				if(!mWakeLock.isHeld() ){
					mWakeLock.acquire();
				}
				
				// disable earpiece mode if using bluetooth
				if (earPieceMode && ! isBluetoothConnected()){ 
					// Communication mode is what routes the audio to the earpiece; with a
					// Bluetooth headset connected, normal mode is used instead.
					mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				} else {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
				
				mMediaPlayer.start();
				updatePausePlay();

				// A zero delay makes the first progress update happen right away.
				mHandler.postDelayed(updateProgressBar, 0);
			}catch(IllegalStateException ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void pause(){
		try{
			if(mWakeLock.isHeld() ){
				mWakeLock.release();
			}
			
			// Normal mode is restored even if the player was not playing.
			mAudioManager.setMode(AudioManager.MODE_NORMAL);
			
			if(mMediaPlayer.isPlaying()){
				mMediaPlayer.pause();
			}
			
			updatePausePlay();
		}catch(IllegalStateException ex){
			ex.printStackTrace();
		}
	}
	
	private void changeToEarPieceMode(){
		try{
			earPieceMode = true;
			
			// When not playing, only the flag changes; play applies the mode when playback next
			// starts.
			if(mMediaPlayer.isPlaying() && ! isBluetoothConnected() ) {
				mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
			}
			mSoundButton.setVisibility(View.VISIBLE);
			mMuteButton.setVisibility(View.GONE);
		}catch(IllegalStateException ex){
			ex.printStackTrace();
		}
	}
	
	private void changeToSpeakerMode(){
		try{
			earPieceMode = false;
			
			// As with earpiece mode, the audio mode changes only during playback and is otherwise
			// applied by play.
			if(mMediaPlayer.isPlaying()){
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
			}
			mMuteButton.setVisibility(View.VISIBLE);
			mSoundButton.setVisibility(View.GONE);
		}catch(IllegalStateException ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns the position in milliseconds, or 0 if skipped or if the player throws. Example:
	 * position 30000 of 120000 ms gives 1000 * 30000 / 120000 = 250; the product is taken as a
	 * long because 1000 times a long voicemail's milliseconds can pass the int range.
	 */
	private int setProgress(){
		int position = 0;
		try{
			if(mMediaPlayer != null && !mDragging){
				position = mMediaPlayer.getCurrentPosition();
				int duration = mMediaPlayer.getDuration();
				if(mProgress != null){
					if(duration > 0){
						long pos = (long) mProgress.getMax() * position / duration;
						// The bar only moves forward here; rewinds come from the completion, error
						// and setVoicemailUri paths or from the user.
						if(pos > mProgress.getProgress()){
							mProgress.setProgress((int)pos);
						}
					}				
				}
				
				if(mEndTime != null){
					mEndTime.setText(stringForTime(duration));
				}
				
				if(mCurrentTime != null){
					mCurrentTime.setText(stringForTime(position));
				}
				
				// Also keeps the play and pause buttons matched to the player state on each tick.
				updatePausePlay();
			}
		}catch(IllegalStateException ex){
			ex.printStackTrace();
			position = 0;
		}
		return position;
	}
	
	/**
	 * Drops partial seconds and adds the hour field only when needed. Example: 3725000 ms is 3725
	 * s, so 1 hour, 2 minutes and 5 seconds, giving "1:02:05"; 65000 ms gives "01:05".
	 */
	private String stringForTime(int timeMs) {
        int totalSeconds = timeMs/ 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours   = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }
}
