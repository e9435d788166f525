/*
 * Shows one stored item (a voicemail, callback or missed call) that the launching intent's data
 * URI names, marks it read and offers call, message, contact, save and delete actions as
 * preference entries. onCreate reads the row through a cursor, looks up the matching contact id by
 * phone number and then calls setupView, which fills the header and wires every preference.
 * onActivityResult runs that lookup and setupView again after the contacts app returns. The player
 * field is shared by the lifecycle callbacks, the bluetooth receiver and the delete dialog. Dialog
 * creation, resume, pause and app behaviour changes are also passed to a
 * StateDialogBehaviorAdapter built in onCreate.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelper;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.google.inject.Inject;
import com.obmemex.pelsavex.voicemail.stateful.StatefulSherlockPreferenceActivity;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import fake.provider.VoicemailContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import roboguice.inject.ContentView;
import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;

@ContentView(R.layout.voicemail_detail)
public class VoicemailDetailAct extends StatefulSherlockPreferenceActivity<SyncStrategy, VoiceAppState>
    implements IStateDialogBehaviorAdapter, IStateDialogBehaviorAdapter.StateDialogBehaviorAdaptee {

  private static final Logger logger = Logger.getLogger(VoicemailDetailAct.class);

  public static final String VOICEMAIL_ID = "VOICEMAIL_ID";
  /**
   * Optional extra, so the field keeps 0 when the intent does not carry it.
   */
  @InjectExtra(optional = true, value = VOICEMAIL_ID)
  private int voicemail_id = 0;

  @InjectResource(R.string.unknown_contact) private String unknown_contact;
  @InjectResource(R.string.detail_callback_description) private String detail_callback_description;
  @InjectResource(R.string.detail_misscall_description) private String detail_misscall_description;
  @InjectResource(R.string.action_bar_title) String action_bar_title;
  @InjectResource(R.string.PREF_KEY_IF_EARPIECE_MODE) private String PREF_KEY_IF_EARPIECE_MODE;

  CustomVoicemailPlayer mVoicemailPlayer;
  ImageView mContactIcon;
  TextView mContactName;
  TextView mContactNumber;
  TextView mReceiveDate;
  TextView mReceiveTime;
  LinearLayout mRecordTypeIndicatorLayout;
  ImageView mIvRecordTypeIndicator;
  TextView mTvRecordTypeIndicator;
  Uri voicemailUri;
  String senderName;
  String mContactId = null;
  Uri iconUri;
  private VoicemailProviderHelper mVoicemailProviderHelper;
  private Voicemail mVoicemail = null;

  /**
   * Key of a boolean intent extra that onCreate reads and passes to the player's setVoicemailUri
   * as its second argument.
   */
  public static final String auto_play = "AUTO_PLAY";

  @Inject
  protected SharedPreferences mSharedPreferences;

  @Inject private NotificationManager mNotificationManager;

  @Inject AudioManager mAudioManager;

  /**
   * Built in onCreate; onApplicationBehaviorChanged, onCreateDialog, onResume and onPause all call
   * through it without a null check.
   */
  IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter mStateDialogBehaviorAdapter = null;
  
  
  @Override
  public void onApplicationBehaviorChanged(SyncStrategy syncStrategy, boolean isForeground) {
    super.onApplicationBehaviorChanged(syncStrategy, isForeground);
    Log.v("Kazaf", "onAppBehaviourChange");
    // The superclass handles the change first and the adapter sees it after.
    mStateDialogBehaviorAdapter.onApplicationBehaviorChanged(syncStrategy, isForeground);
  }

  @Override
  public Dialog onCreateDialog(int id, Bundle args) {
    // The adapter gets the first chance at every dialog id; a null result hands the id to the base
    // activity.
    Dialog returnDialog = mStateDialogBehaviorAdapter.onCreateDialogBaseImpl(id, args);
    if (returnDialog == null)
      return super.onCreateDialog(id, args);
    else
      return returnDialog;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The theme is set before super.onCreate so that views inflated during creation use it.
    setTheme(R.style.Theme_Sherlock);
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.detail);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setTitle(action_bar_title);
    // Registered before the empty-cursor check, so onDestroy's unregisterReceiver has a matching
    // registration even when the activity finishes early.
    IntentFilter filter = new IntentFilter( "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
    registerReceiver(receiver, filter);

    mStateDialogBehaviorAdapter = new IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter<VoicemailDetailAct>(this);
    
    
    // The last path segment of this URI is the row id that the query, the read update, the delete
    // and the log lines all use.
    voicemailUri = getIntent().getData();
    mContactIcon = (ImageView) findViewById(R.id.contactIcon);
    mContactName = (TextView) findViewById(R.id.contactName);
    mContactNumber = (TextView) findViewById(R.id.contactNumber);
    mReceiveDate = (TextView) findViewById(R.id.receiveDate);
    mReceiveTime = (TextView) findViewById(R.id.receiveTime);
    mVoicemailPlayer = (CustomVoicemailPlayer) findViewById(R.id.customVoicemailPlayer);
    mRecordTypeIndicatorLayout = (LinearLayout) findViewById(R.id.recordTypeIndicatorLayout);
    mIvRecordTypeIndicator = (ImageView) findViewById(R.id.ivRecordTypeIndicator);
    mTvRecordTypeIndicator = (TextView) findViewById(R.id.tvRecordTypeIndicator);

    mVoicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(VoicemailDetailAct.this);

    // The selection binds the last path segment as the _ID, so a URI ending in /42 selects the row
    // whose _ID is 42.
    Cursor vmCursor = getContentResolver().query(voicemailUri,
                                                 null,
                                                 String.format("%s = ? ", VoicemailContract.Voicemails._ID),
                                                 new String[] { voicemailUri.getLastPathSegment() }, null);

    // When no row matches, the list screen is opened and this one finishes. The player field is
    // nulled so the null checks in onPause, onDestroy and the receiver skip it.
    if( vmCursor.getCount() == 0 ){
      Log.v("Tim", "Empty cursor");
      vmCursor.close();
      mVoicemailPlayer = null;
      startActivity(new Intent(this,VoicemailListAct.class));
      finish();
    }
    else {
      vmCursor.moveToFirst();
      mVoicemail = mVoicemailProviderHelper.getVoicemailByCursor(vmCursor);
      vmCursor.close();
      // The contact id must be known before setupView, because it picks between contact and
      // raw-number display.
      mContactId = getContactIDFromNumber(mVoicemail.getNumber());

      setupView();
      // Notification id 1 is cancelled only for an unread item whose type equals the int stored
      // under "latestItemType", which defaults to 0.
      if (!mVoicemail.isRead() && mVoicemail.getItemType() == mSharedPreferences.getInt("latestItemType", 0))
        mNotificationManager.cancel(1);

      // Observers are told about the read change only when the update actually changed a row.
      if( !mVoicemail.isRead()) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(VoicemailContract.Voicemails.IS_READ, 1);
        int rowCount = getContentResolver().update(voicemailUri, contentValues, null, null);
        if (rowCount > 0) {
          getContentResolver().notifyChange(VoicemailContract.Voicemails.CONTENT_URI_UPDATE_READ, null);
        }
      }

      boolean autoplay = false;
      // getExtras returns null when the intent has no extras, so autoplay then stays false.
      if( getIntent().getExtras() != null )
        autoplay = getIntent().getExtras().getBoolean(auto_play, false);

      // The player gets the URI for every item type, even callback and missed-call entries where
      // it is hidden below.
      mVoicemailPlayer.setVoicemailUri(voicemailUri, autoplay);

      // Type 0 shows the player, and types 1 and 2 show an icon and description instead. Any other
      // value leaves the layout's default visibility.
      if (mVoicemail.getItemType() == 0) {
        //in voicemail case
        mVoicemailPlayer.setVisibility(View.VISIBLE);
        mRecordTypeIndicatorLayout.setVisibility(View.GONE);
      } else if (mVoicemail.getItemType() == 1) {
        //in call back case
        mVoicemailPlayer.setVisibility(View.GONE);
        mRecordTypeIndicatorLayout.setVisibility(View.VISIBLE);
        mIvRecordTypeIndicator.setImageResource(R.drawable.callback_detail);
        mTvRecordTypeIndicator.setText(detail_callback_description);
      } else if (mVoicemail.getItemType() == 2) {
        //in missed call case
        mVoicemailPlayer.setVisibility(View.GONE);
        mRecordTypeIndicatorLayout.setVisibility(View.VISIBLE);
        mIvRecordTypeIndicator.setImageResource(R.drawable.misscall_detail);
        mTvRecordTypeIndicator.setText(detail_misscall_description);
      }

    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 comes from both contact actions in setupView. The contact may have been added
    // or removed, so the id is looked up again and the view rebuilt.
    if( requestCode == 0 ) {
        String tmpMContactId = getContactIDFromNumber(mVoicemail.getNumber());
        if( mContactId != tmpMContactId ) {
          mContactId = tmpMContactId;
          setupView();
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Rebuilds the header and sets new click listeners on the preferences each time it runs, so
   * onActivityResult can call it again after the contact id changes.
   */
  private void setupView() {

    if( mVoicemail != null ) {
      senderName = mVoicemail.getContactName(this);
      iconUri = mVoicemail.getContactIconUri(this);
    }

    if( iconUri != null )
      mContactIcon.setImageURI(iconUri);

    // With no matching contact, the raw number takes the name line and the number line is cleared.
    // A number equal to the unknown_contact resource shows the unknown string instead.
    if( mContactId == null ) {

      if( mVoicemail.getNumber().equals(unknown_contact) )
        mContactName.setText(this.getResources().getString(R.string.unknown));
      else
        mContactName.setText(mVoicemail.getNumber());

      mContactNumber.setText(null);
    }
    else {
      mContactName.setText(senderName);
      // Joins the phone type text, a space and the number into the second line.
      mContactNumber.setText(new StringBuilder().append(mVoicemail.getPhoneType(this)).append(" ").append(mVoicemail.getNumber()).toString());
    }

    Date receive = new Date();
    receive.setTime(mVoicemail.getTimestampMillis());
    // Both patterns come from string resources, so the date and time layout can differ per locale.
    SimpleDateFormat dateFormat = new SimpleDateFormat(this.getResources().getString(R.string.detail_date_format));
    SimpleDateFormat timeFormat = new SimpleDateFormat(this.getResources().getString(R.string.detail_time_format));
    mReceiveDate.setText(dateFormat.format(receive));
    mReceiveTime.setText(timeFormat.format(receive));

    Preference prefCallBack = findPreference( "keyCallBack" );
    // A number equal to the unknown_contact resource has nothing to dial, so call, message and
    // contact actions are disabled for it.
    if( mVoicemail.getNumber().equals(unknown_contact) ){
      prefCallBack.setEnabled(false);
    }else{
      prefCallBack.setSummary(mVoicemail.getNumber());
      prefCallBack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // ACTION_CALL places the call directly instead of opening the dialer, which requires
            // the CALL_PHONE permission.
            Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mVoicemail.getNumber()));
            startActivity(intentCall);
            return true;
          }
      });
    }

    Preference prefSendMSG = findPreference( "keySendMSG" );
    if( mVoicemail.getNumber().equals(unknown_contact) )
      prefSendMSG.setEnabled(false);
    else
      prefSendMSG.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {
            // The smsto scheme opens a messaging app addressed to the number.
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mVoicemail.getNumber()));
            startActivity(intent);
            return true;
          }
      });

    // Three outcomes: disabled for the unknown marker, view contact when a contact id exists, or
    // add to contacts otherwise.
    Preference prefAddToContacts = findPreference( "keyAddToContacts" );
    if( mVoicemail.getNumber().equals(unknown_contact) )
      prefAddToContacts.setEnabled(false);
    else if( mContactId != null ) {
      prefAddToContacts.setTitle(R.string.detail_view_contact);
      prefAddToContacts.setIcon(R.drawable.ic_view_contact);
      prefAddToContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The contact id is appended to the Contacts content URI to open that contact's
            // details.
            Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, mContactId);
            intent.setData(uri);
            // Request code 0 makes onActivityResult recheck the contact when the user comes back.
            startActivityForResult(intent, 0);

            return true;
          }
      });
    }
    else {
      prefAddToContacts.setTitle(R.string.detail_add_to_contacts);
      prefAddToContacts.setIcon(R.drawable.ic_add_contact);
      prefAddToContacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {

            Intent intent = new Intent(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + mVoicemail.getNumber())); 
            // EXTRA_FORCE_CREATE makes the contacts app go straight to creating a contact instead
            // of asking first.
            intent.putExtra(ContactsContract.Intents.EXTRA_FORCE_CREATE, true); 
            startActivityForResult(intent, 0);

            return true;
          }
      });
    }

    // The save entry is kept for types other than 1 and 2 and removed for callbacks and missed
    // calls. Once removed, findPreference returns null on later setupView calls, so the entry
    // stays gone.
    Preference prefSave = findPreference( "keySave" );
    if( prefSave != null ) {
      prefSave.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

          @Override
          public boolean onPreferenceClick(Preference preference) {

          	savefile();

            return true;
          }
      });

      PreferenceScreen screen = getPreferenceScreen();
      if( mVoicemail.getItemType() != 1 && mVoicemail.getItemType() != 2 )
        screen.addPreference(prefSave);
      else
        screen.removePreference(prefSave);

    }

    Preference prefDelete = findPreference( "keyDelete" );
    prefDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        // Deletion runs only from the dialog's positive button; the negative button just dismisses
        // it.
        AlertDialog.Builder builder = new AlertDialog.Builder(VoicemailDetailAct.this);
        builder.setTitle(VoicemailDetailAct.this.getResources().getString(R.string.confirm_to_delete))
        .setPositiveButton(VoicemailDetailAct.this.getResources().getString(R.string.confirm),
            new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            logger.d("deleteVoicemail id: " + voicemailUri.getLastPathSegment() );

            // The player is released and nulled before the row goes, so the later null checks in
            // onPause, onDestroy and the receiver skip it.
            mVoicemailPlayer.releaseVoicemailPlayer();
            mVoicemailPlayer = null;

            int count = 0;
            // Deletes by _ID through the general content URI, not through voicemailUri itself, and
            // binds the same last path segment.
            count = getContentResolver().delete( VoicemailContract.Voicemails.CONTENT_URI,
                                                     String.format("%s = ?", VoicemailContract.Voicemails._ID),
                                                     new String[] { String.valueOf(voicemailUri.getLastPathSegment()) });
            
            // Observers of the delete URI are notified even when count is 0.
            getContentResolver().notifyChange( VoicemailContract.Voicemails.CONTENT_URI_DELETE, null );
            
            logger.d("deleted: " + count );
            finish();
          }
        })
        .setNegativeButton(VoicemailDetailAct.this.getResources().getString(R.string.cancel), null);
        builder.show();

      return true;
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
  {
    // Home acts like back. The method returns false in every case, so the item is never reported
    // as consumed.
    if (item.getItemId() == android.R.id.home)
    {
      finish();
    }
    return false;
  }

  /**
   * Queries the PhoneLookup filter URI with the URL-encoded number. Because the loop reads every
   * row, the last matching contact's _ID wins. It returns null when there is no match or the query
   * gives no cursor.
   */
  public String getContactIDFromNumber(String contactNumber)
  {
      String phoneLookupContactId = null;
      ContentResolver contentResolver = getContentResolver();
      Cursor cursor =
                     contentResolver.query(
                                            Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber)),null,null,null,null);
      if (cursor != null)
      {
          while (cursor.moveToNext())
          {
              phoneLookupContactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
          }
          cursor.close();
      }
      return phoneLookupContactId;
  }

  /**
   * Copies the item's audio from the content resolver into an svvm folder on external storage. I/O
   * failures only print a stack trace, and no toast is shown then.
   */
  private void savefile()
  {
  	 File f;
	  	 try {
		  	 f = new File(Environment.getExternalStorageDirectory(), "/svvm");
		  	 // The folder is created on the first save; later saves find it present.
		  	 if(!f.exists())
		  		 f.mkdirs();
		  	 
		  	 Date receive = new Date();
		  	 receive.setTime(mVoicemail.getTimestampMillis());
		  	 SimpleDateFormat myDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	    	 // The file name is built from the raw number and timestamp, for example
	    	 // VM_12345_20130302140509.m4a under the svvm folder.
	    	 String fileName = "VM_"+mVoicemail.getNumber()+"_"+ myDateFormat.format(receive) + ".m4a";
			 f = new File(Environment.getExternalStorageDirectory(), "/svvm/"+fileName);

			 // The content resolver supplies the audio bytes for voicemailUri. They are copied in
			 // 1024-byte chunks until read returns -1 at end of stream.
			 InputStream in = getContentResolver().openInputStream(voicemailUri);
			 OutputStream out = new FileOutputStream(f);
			 byte[] buf = new byte[1024];
			 int len;
			 while ((len = in.read(buf)) != -1){
				 out.write(buf, 0, len);
			 }
			 in.close();
			 out.flush();
			 out.close();
			 
			 // The toast adds the sdcard/svvm/ path and the generated file name to the success
			 // message.
			 Toast.makeText(this, new StringBuilder().append(getResources().getString(R.string.save_success_msg)).append(" sdcard/svvm/").append(fileName).toString(), Toast.LENGTH_LONG).show();
			 
		 } catch (FileNotFoundException e1) {
			 e1.printStackTrace();
		 } catch (IOException e) {
			 e.printStackTrace();
		 }
  }

  @Override
  public void onResume() {
    super.onResume();

    // The earpiece button is refreshed each time the screen returns to the foreground.
    mVoicemailPlayer.updateEarpieceButtonView();
    mStateDialogBehaviorAdapter.onResume();

  }

  @Override
  public void onPause() {
    super.onPause();
    // The player may already be null after the delete dialog or an empty cursor.
    if( mVoicemailPlayer != null )
      mVoicemailPlayer.pause();
    
    mStateDialogBehaviorAdapter.onPause();

  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.v("Kazaf", "detail destroy");
    if( mVoicemailPlayer != null )
      mVoicemailPlayer.releaseVoicemailPlayer();
    // Pairs with the registerReceiver call in onCreate.
    unregisterReceiver( receiver );
  }

  // Pauses playback when the bluetooth headset connection state changes
  BroadcastReceiver receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
          Log.v("Kazaf", "bluetooth state changed");
          if( mVoicemailPlayer != null )
            mVoicemailPlayer.pause();
      }
  };

  /**
   * Left empty, so a sync result from the stateful base class causes no UI here.
   */
  @Override
  public void updateLastSyncResult(boolean showDialog) {
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

      // The volume keys always change the STREAM_MUSIC volume and show the system volume UI. They
      // are reported as handled, while all other keys go to the superclass.
      boolean returnNow = true;
      switch(keyCode) {
      	case android.view.KeyEvent.KEYCODE_VOLUME_UP:
      		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
          break;

      	case android.view.KeyEvent.KEYCODE_VOLUME_DOWN:
      		mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
          break;

        default:
          returnNow = super.onKeyDown(keyCode, event);
          break;
      }
      return returnNow;
  }

}
