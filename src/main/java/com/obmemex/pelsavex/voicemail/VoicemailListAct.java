/*
 * Shows the device's voicemail, callback and missed-call records as a list, newest first, backed
 * by a cursor over the voicemail content provider that is requeried on every resume. Each row is
 * bound on the UI thread, while the contact name, phone type and photo for its number are fetched
 * on a thread pool, kept in a per-number cache and applied back on the UI thread only if the row
 * still shows the same record. Sync results arrive through two broadcast receivers that live from
 * onCreate to onDestroy, and the last sync code stored in shared preferences decides which prompt
 * updateLastSyncResult shows. Dialog creation and state changes go first to a
 * StateDialogBehaviorAdapter, and this activity handles only the dialog ids that adapter leaves
 * unhandled. Startup also moves files from an older voicemail folder under the cache dir into the
 * files dir on a background task.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.example.android.voicemail.common.core.Voicemail;
import com.example.android.voicemail.common.core.VoicemailProviderHelper;
import com.example.android.voicemail.common.core.VoicemailProviderHelpers;
import com.google.inject.Inject;
import com.obmemex.pelsavex.voicemail.stateful.StatefulSherlockListActivity;
import com.obmemex.pelsavex.voicemail.strategy.SyncStrategy;
import com.pelsavex.Logger;

import fake.provider.VoicemailContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import roboguice.inject.InjectResource;

/**
 * Implements both sides of the state dialog behaviour contract: it forwards application state
 * changes and lifecycle calls to its own StateDialogBehaviorAdapter, and it supplies
 * updateLastSyncResult.
 */
public class VoicemailListAct extends StatefulSherlockListActivity<SyncStrategy, VoiceAppState> implements IStateDialogBehaviorAdapter, IStateDialogBehaviorAdapter.StateDialogBehaviorAdaptee{

	private static final Logger logger = Logger.getLogger(VoicemailListAct.class);
	
	/**
	 * Item ids given to menu.add and matched in onOptionsItemSelected; they only need to differ
	 * from each other.
	 */
	public static final int MENU_REFRESH = 12503;// id's for the options menu
	public static final int MENU_SETTINGS = 35432;
	public static final int MENU_BULK_DELETE = 25746;
	
	/**
	 * Local dialog ids, handled in onCreateDialog only after the behaviour adapter returns null
	 * for them. If the adapter ever built a dialog for one of these ids, the local case would
	 * never run.
	 */
	private static final int SYNC_COMPLETE_PROMPT = 7;
	private static final int SUBSCRIPTION_PROMPT = 9;
	
	@InjectResource(R.string.PREF_KEY_UPDATE)
	String PREF_KEY_UPDATE;
	
	/**
	 * Names the int preference holding the string resource id of the last sync result message, not
	 * the message text.
	 */
	@InjectResource(R.string.PREF_KEY_LAST_SYNC_CODE)
	private String PREF_KEY_LAST_SYNC_CODE;
	
	@InjectResource(R.string.laoding_prompt_msg)
	String laoding_prompt_msg;
	
	@InjectResource(R.string.unknown_contact)
	String unknown_contact;
	
	@InjectResource(R.string.action_bar_title)
	String action_bar_title;
	
	@InjectResource(R.string.subscription_prompt_msg)
	String subscription_prompt_msg;
	
	@InjectResource(R.string.button_ok)
	String button_ok;
	
	/**
	 * Parsed as a URI and opened with ACTION_VIEW by the subscribe button of the subscription
	 * prompt.
	 */
	@InjectResource(R.string.subscription_WAP_site)
	String subscription_WAP_site;
	
	@InjectResource(R.string.button_close)
	String button_close;
	
	@InjectResource(R.string.button_subscribe_now)
	String button_subscribe_now;
	
	
	@Inject
	SharedPreferences mSharedPreferences;
	/**
	 * Created in onCreate before the adapter is set, because bindView uses it to turn each cursor
	 * row into a Voicemail.
	 */
	private VoicemailProviderHelper mVoicemailProviderHelper;
	
	/**
	 * Runs the contact look-ups for bound rows. Because the PriorityBlockingQueue is unbounded,
	 * tasks queue behind the single core thread rather than starting extra threads, so look-ups
	 * run one at a time in the order the comparator gives.
	 */
	ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(1, 10, 1, TimeUnit.SECONDS, 
			new PriorityBlockingQueue<Runnable>(10, new DownloadThreadComparator()),
			new SimpleThreadFactory());
	
	/**
	 * Queried once in onCreate, managed by the activity and requeried in onResume.
	 */
	Cursor mCursor = null;
	
	// Shared by the look-up thread and the UI thread, which clears it on pause and resume.
	Map<String, Pair<Bitmap, String []>> mCache = Collections.synchronizedMap(new HashMap<String, Pair<Bitmap, String []>>());
	/**
	 * Null until onCreate, so forwarded calls such as onApplicationBehaviorChanged depend on
	 * onCreate having run. It also owns the receiver for the synchronized broadcast.
	 */
	IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter mStateDialogBehaviorAdapter = null;
	
	private SmartVisualVoiceMailApplication mApplication = null;
	
	/**
	 * The base class handles the change first, then the adapter gets the same strategy and
	 * foreground flag.
	 */
	@Override
	public void onApplicationBehaviorChanged(SyncStrategy strategy, boolean isForeground) {
		super.onApplicationBehaviorChanged(strategy, isForeground);
		mStateDialogBehaviorAdapter.onApplicationBehaviorChanged(strategy, isForeground);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Must come before super.onCreate so the theme is in place before any view is created.
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setTitle(action_bar_title); 

		mStateDialogBehaviorAdapter = new StateDialogBehaviorAdapter<VoicemailListAct>(this);
		mApplication = (SmartVisualVoiceMailApplication) getStatefulApplication();
		
		// Runs in the background without being awaited, so the list can bind before the files are
		// moved.
		new CacheFilesDirMigrationTask(this).execute();
		
		mVoicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(this); 

		// A null projection returns every column, including is_read and _ID read in bindView; the
		// sort order puts the newest records first.
		mCursor = this.getContentResolver().
						query(VoicemailContract.Voicemails.CONTENT_URI, 
								  		null,// projection 
								  		null,// selection
								  		null,// selectionArg
								  		"date DESC");// sortOrder
		
		// Hands the cursor's lifecycle to the activity, which deactivates, requeries and closes it
		// along with its own lifecycle.
		startManagingCursor(mCursor);
		
		// The date column is mapped to tvDay, but bindView then overwrites that text with a
		// relative day.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.voicemail_list_item,
				mCursor, new String[] {"date"}, new int[] { R.id.tvDay }) {

			@Override
			public void bindView(final View view, final Context context, final Cursor cursor) {
				super.bindView(view, context, cursor);
				logger.v("bindView()");
				
				final Voicemail voicemail = mVoicemailProviderHelper.getVoicemailByCursor(cursor);
				
				// The voicemail id is stored as the row's tag so the UI-thread callback can tell
				// whether this view was rebound to another record before the look-up finished.
				view.setTag(voicemail.getId());
				final View rowView = view;
				
				ImageButton ibPlay = (ImageButton) view.findViewById(R.id.ibPlay);
				ImageView ivRecordType = (ImageView) view.findViewById(R.id.ivRecordType);
				
				// item types: 0 voicemail, 1 callback, 2 missed call
				if (voicemail.getItemType() == 0){
					ibPlay.setImageResource(R.drawable.ic_play);
					ivRecordType.setImageResource(R.drawable.stat_notify_voicemail);
				} else if (voicemail.getItemType() == 1){
					ibPlay.setImageResource(R.drawable.ic_menu_info_details);
					ivRecordType.setImageResource(R.drawable.callback);
				} else if (voicemail.getItemType() == 2) {
					ibPlay.setImageResource(R.drawable.ic_menu_info_details);
					ivRecordType.setImageResource(R.drawable.misscall);
				}
				
				int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
				
				// The play button starts playback right away only for voicemails; callback and
				// missed-call entries open the detail screen without playback.
				ibPlay.setOnClickListener(
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_VIEW, voicemail.getUri(), VoicemailListAct.this,
										VoicemailDetailAct.class);
								if (voicemail.getItemType() == 0){
									intent.putExtra("AUTO_PLAY", true);
								} else {
									intent.putExtra("AUTO_PLAY", false);
								}
								startActivity(intent);
							}
						}
						
				);
				
				LinearLayout callAreaLayout = (LinearLayout) view.findViewById(R.id.callAreaLayout);
				// Tapping the call area always opens the detail screen without playback, whatever
				// the item type.
				callAreaLayout.setOnClickListener(
						new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								logger.v("onListItemClick - id: " + voicemail.getId());
								Intent intent = new Intent(Intent.ACTION_VIEW, voicemail.getUri(), VoicemailListAct.this,
										VoicemailDetailAct.class);
								intent.putExtra("AUTO_PLAY", false);
								startActivity(intent);
							}
						}
						
				);
				
				TextView tvSenderName = (TextView) view.findViewById(R.id.tvSenderName);
				TextView tvNumber = (TextView) view.findViewById(R.id.tvNumber);
				TextView tvDay = (TextView) view.findViewById(R.id.tvDay);
				tvDay.setText(voicemail.getDayFromNowOn(VoicemailListAct.this));
				final ImageView ivSenderPhoto = (ImageView) view.findViewById(R.id.ivSenderPhoto);
				
				// is_read 0 marks an unread record: bright text and full opacity. Read rows are
				// dimmed, for example alpha 64 of 255 gives the play button about a quarter
				// opacity.
				if (cursor.getInt(cursor.getColumnIndex("is_read")) == 0) {
					tvSenderName.setTextColor(Color.WHITE);
					tvNumber.setTextColor(Color.LTGRAY);
					tvDay.setTextColor(Color.WHITE);
					ibPlay.setAlpha(255);
					ivRecordType.setAlpha(255);
				} else {
					tvSenderName.setTextColor(0xFFAAAAAA);
					tvNumber.setTextColor(0xFF999999);
					tvDay.setTextColor(0xFFAAAAAA);
					ibPlay.setAlpha(64);
					ivRecordType.setAlpha(128);
				}
				
				// Look up the contact name, phone type and photo off the UI thread
				mExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						
						
						if (voicemail != null) {
							// Only the first row bound for a number does the look-up; other rows
							// with the same number reuse the entry until onPause or onResume
							// clears the cache. If loading the photo throws, b stays null and the
							// placeholder icon is used.
							if (!mCache.containsKey(voicemail.getNumber())) {
								Log.v("Kazaf v", "mCache does not contain " + voicemail.getNumber());
								Bitmap b = null;
								try {
									if (voicemail.getContactIconUri(VoicemailListAct.this) != null) {
										b = MediaStore.Images.Media.getBitmap(
												VoicemailListAct.this.getContentResolver(), voicemail.getContactIconUri(VoicemailListAct.this));
									}
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
								Log.v("Kazaf v", "contact name of " + voicemail.getNumber() + ": " + voicemail.getContactName(VoicemailListAct.this));
								// The pair holds the photo or null first, then {contact name,
								// phone type}. A null name is read later as "no contact".
								mCache.put(voicemail.getNumber(), new Pair<Bitmap, String []>(b, new String [] { voicemail.getContactName(VoicemailListAct.this), voicemail.getPhoneType(VoicemailListAct.this) } ));
							}
						}
						
						// The UI thread may have cleared the cache since the look-up above.
						Pair<Bitmap, String []> cached = mCache.get(voicemail.getNumber());
						if (cached != null) {
							logger.v("SenderName: " + cached.second[0]);
							logger.v("PhoneType: " + cached.second[1]);
						}
						
						// View updates must run on the UI thread, so the result is posted there.
						VoicemailListAct.this.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {

								logger.v("rowView.getTag(): " + rowView.getTag());
								logger.v("voicemail.getId(): " + voicemail.getId());
								
									// Skip if the row view has been recycled for another voicemail
									if (((Long) rowView.getTag()).longValue() == voicemail.getId()) {
										TextView tvSenderName = (TextView) rowView.findViewById(R.id.tvSenderName);
										TextView tvNumber = (TextView) rowView.findViewById(R.id.tvNumber);
										
										// A number equal to the unknown_contact string shows the
										// generic unknown label and no number line.
										if (voicemail.getNumber().equals(unknown_contact)) {
											tvSenderName.setText(getResources().getString(R.string.unknown));
											tvNumber.setText(null);
										} else {
											// With a contact name cached, the number line reads
											// phone type, a space, then the number: type T and
											// number N show as "T N", and the name goes in the
											// sender field. Otherwise the bare number takes the
											// sender field.
											if (mCache.containsKey(voicemail.getNumber()) 
													&& mCache.get(voicemail.getNumber()).second[0] != null) {
												Log.v("Kazaf", "has contact");
												tvNumber.setText(mCache.get(voicemail.getNumber()).second[1] + " " + voicemail.getNumber());
												tvSenderName.setText(mCache.get(voicemail.getNumber()).second[0]);
											} else {
												Log.v("Kazaf", "no contact");
												tvSenderName.setText(voicemail.getNumber());
												tvNumber.setText(null);
											}	
										}
										
										ImageView ivSenderPhoto = (ImageView) rowView.findViewById(R.id.ivSenderPhoto);
										
										// Falls back to the placeholder icon when no entry exists
										// or the entry has no photo.
										if (mCache.containsKey(voicemail.getNumber())) {
											Bitmap tmp = mCache.get(voicemail.getNumber()).first;
											
											if (tmp != null) {
												ivSenderPhoto.setImageBitmap(tmp);
											} else {
												ivSenderPhoto.setImageResource(R.drawable.caller_icon_list);
											}
										} else {
											ivSenderPhoto.setImageResource(R.drawable.caller_icon_list);
										}
									}
								
							}
						});
						
					}
				});
				
				
			}
		};


		
		setListAdapter(adapter);
		
		// The terms and conditions prompt id comes from the adapter, so the adapter builds that
		// dialog in onCreateDialog.
		if (mApplication.getApplicationStrategy().requireNotifyTermAndConditionNotYetAccepted()) {
			logger.v("requireNotifyTermAndConditionNotYetAccepted: true");
			showDialog(StateDialogBehaviorAdapter.TC_PROMPT);
		}

		// A long press on a row shows the context menu inflated from R.menu.voicemail.
		registerForContextMenu(getListView());
		
		
		
		// Both receivers accept broadcasts only from senders holding SYNC_RESULT. They stay
		// registered while the activity is paused and are removed in onDestroy.
		IntentFilter filterReceiveSynchronized = new IntentFilter("com.obmemex.pelsavex.voicemail.ACTION_SYNCHRONIZED");
		registerReceiver(mStateDialogBehaviorAdapter.mReceiveSynchronized, filterReceiveSynchronized, Manifest.permission.SYNC_RESULT, null);
		
		IntentFilter filterReceiveVerificationFailed = new IntentFilter("com.obmemex.pelsavex.voicemail.ACTION_VERIFICATION_FAILED");
		registerReceiver(mReceiveVerificationFailed, filterReceiveVerificationFailed, Manifest.permission.SYNC_RESULT, null);
		
		logger.v("-------------------------getIntent(): " + getIntent());
		logger.v("-------------------------getIntent().getFlags(): " + getIntent().getFlags());
		
		// Detail auto-play starts here only when the intent carries data and its flags are exactly
		// 0; any flag set skips it.
		if (getIntent() != null && getIntent().getData() != null
				&& getIntent().getFlags() == 0) {// if launch by clicking the launcher icon, the data is null
			Intent startDetailIntent = new Intent(Intent.ACTION_VIEW, getIntent().getData(), this, VoicemailDetailAct.class);
			startDetailIntent.putExtra("AUTO_PLAY", true);
			startActivity(startDetailIntent);
			
		}
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		logger.v("-------------------------onNewIntent - intent: " + intent);
		
		if (intent != null && intent.getData() != null) {
			logger.v("-------------------------start detail activity");

			Intent startDetailIntent = new Intent(Intent.ACTION_VIEW, intent.getData(), this, VoicemailDetailAct.class);
			startDetailIntent.putExtra("AUTO_PLAY", true);
			startActivity(startDetailIntent);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		this.unregisterReceiver(mStateDialogBehaviorAdapter.mReceiveSynchronized);
		this.unregisterReceiver(mReceiveVerificationFailed);
		// Lets the look-up thread end, so it no longer holds this activity.
		mExecutor.shutdownNow();
	}

	@Override
	public Dialog onCreateDialog(int id, Bundle args) {
		
		Dialog dialog = null;
		
		dialog = mStateDialogBehaviorAdapter.onCreateDialogBaseImpl(id, args);
		
		
		if (dialog == null) {
			switch (id) {
			case SYNC_COMPLETE_PROMPT:
				// The no-subscription code gets its own prompt, so no sync result dialog is shown for it
				int strSyncCode = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_CODE, R.string.code_unavailable);
				Log.v("ANNA", (strSyncCode+""));
				
				if (strSyncCode != R.string.code_402) {
					AlertDialog.Builder builderSyncComplete = new AlertDialog.Builder(this);
					builderSyncComplete
							.setTitle(R.string.app_name)
							.setIcon(R.drawable.icon)
							.setMessage(strSyncCode)
							.setPositiveButton(button_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
											// The message is fixed when the dialog is built, so
											// removing it makes the next showDialog rebuild it
											// from the latest stored code instead of reusing the
											// old text.
											VoicemailListAct.this.removeDialog(SYNC_COMPLETE_PROMPT);
										}
									})
							.setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									VoicemailListAct.this.removeDialog(SYNC_COMPLETE_PROMPT);
								}
							});
						Log.v("ANNA", strSyncCode+"");
					dialog = builderSyncComplete.create();
				} else {
					dialog = null;
				}
				break;
			// Not cancelable, so it closes only through its buttons. It is never removed, so later
			// showDialog calls reuse the dialog built the first time.
			case SUBSCRIPTION_PROMPT:

				AlertDialog.Builder builderSubscription = new AlertDialog.Builder(this);
				builderSubscription
						.setTitle(R.string.app_name)
						.setIcon(R.drawable.icon)
						.setMessage(subscription_prompt_msg)
						.setCancelable(false)
						.setNegativeButton(button_subscribe_now,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// Go WAP
										Intent WAPbrowserIntent = new Intent(Intent.ACTION_VIEW, 
												Uri.parse(subscription_WAP_site));
										// Opens the subscription site in a browser, then cancels
										// the prompt.
										startActivity(WAPbrowserIntent);
										dialog.cancel();
									}
								})
						.setPositiveButton(button_close,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
									}
								});
					dialog = builderSubscription.create();

				break;
			default:
				dialog = super.onCreateDialog(id, args);
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		mStateDialogBehaviorAdapter.onResume();
		
		// Lets updateLastSyncResult show dialogs only while the activity is in the foreground.
		onForeground = true;
		
		// Requery, cache clear and notify together make every visible row rebind and run a fresh
		// contact look-up, so changes made while away show up.
		mCursor.requery();
		
		Log.v("Kazaf v", "onResume() - Clear mCache");
		mCache.clear();
		Log.v("Kazaf v", "onResume() - mCache.isEmpty(): " + mCache.isEmpty());
		
		((SimpleCursorAdapter)getListAdapter()).notifyDataSetChanged();
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		mStateDialogBehaviorAdapter.onPause();
		
		onForeground = false;
		
		Log.v("Kazaf v", "onPause() - Clear mCache");
		mCache.clear();
		Log.v("Kazaf v", "onPause() - mCache.isEmpty(): " + mCache.isEmpty());
		
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// create one menu item to launch the settings activity
		MenuItem bSettings = menu.add(Menu.NONE, MENU_SETTINGS, 2, "Settings");
		bSettings.setIcon(R.drawable.ic_settings);
		bSettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		MenuItem bRefresh = menu.add(Menu.NONE, MENU_REFRESH, 1, "Refresh");
		bRefresh.setIcon(R.drawable.ic_sync);
		bRefresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem bBulkDelete = menu.add(Menu.NONE, MENU_BULK_DELETE, 0, "Bulk Delete");
		bBulkDelete.setIcon(R.drawable.ic_bulk_delete);
		bBulkDelete.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(
			MenuItem item) {
		if (item.getItemId() == MENU_SETTINGS) {
			startActivity(new Intent(this, SettingPrefAct.class));
		} else if (item.getItemId() == MENU_REFRESH) {
			// A manual sync is started with a reason and verification required. The sync dialog
			// shows at once, and the outcome comes back through the registered receivers.
			Intent intent = new Intent(this, SyncService.class);
			intent.putExtra("BUDDLE_SYNC_REASON", R.string.status_reason_1_manuel_sync);
			intent.putExtra("BUDDLE_REQUIRE_VERIFICATION", true);
			this.startService(intent);
			
			mStateDialogBehaviorAdapter.showSyncDialog();
			
		} else if (item.getItemId() == MENU_BULK_DELETE) {
			Intent intent = new Intent(this, BulkDeleteListAct.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			// Passes the scroll state so the bulk delete list can open at the same place: the
			// first visible position and its top offset. With no rows shown there is no child and
			// the offset is 0.
			int firstVisibleIndex = getListView().getFirstVisiblePosition();
			intent.putExtra("EXTRA_FIRST_VISIBLE_POSITION", firstVisibleIndex);
			View firstChild = getListView().getChildAt(0);
			int firstVisibleTop = (firstChild == null) ? 0 : firstChild.getTop();
			intent.putExtra("EXTRA_Y_OFFSET", firstVisibleTop);
			logger.v("firstVisibleIndex: " + firstVisibleIndex + ", firstVisibleTop: " + firstVisibleTop);
			startActivity(intent);
		}
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.voicemail, menu);
	}
	
	/**
	 * Set true in onResume and false in onPause.
	 */
	private boolean onForeground = false;
	
	@Override
	public void updateLastSyncResult(boolean isShowDialog) {
		
		Log.v("SUBSCRIPT", "updateLastSyncResult - isShowDialog: " + isShowDialog);
		
		int strSyncCode = mSharedPreferences.getInt(PREF_KEY_LAST_SYNC_CODE, R.string.code_unavailable);
		
		try {
			
			// getString throws NotFoundException when the stored int is not a valid string
			// resource, which skips the prompt; the catch below swallows it.
			Log.v("SUBSCRIPT", "updateLastSyncResult - strSyncCode: " + getString(strSyncCode));
			
			if (strSyncCode != R.string.code_unavailable) {
				
				if (isShowDialog && onForeground) {
					
					Log.v("SUBSCRIPT", "show dialog");
					
					if (strSyncCode == R.string.code_402) {
						
						Log.v("SUBSCRIPT", "show no subscription prompt");
						showDialog(SUBSCRIPTION_PROMPT);
					} else {
						showDialog(SYNC_COMPLETE_PROMPT);
					}
				}
				
			}
		} catch (Resources.NotFoundException e) {
			
		}
	}
	
	//-------------------------------------------------
	// For synchronization
	public BroadcastReceiver mReceiveVerificationFailed = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.i("mReceiveVerificationFailed", "mReceiveVerificationFailed start");
			// The running sync dialog is dismissed before the failure dialog appears.
			mStateDialogBehaviorAdapter.dismissSyncDialog();
			
			int dialogID = intent.getExtras().getInt("BUDDLE_VERIFICATION_FAILURE_REASON");
			VoicemailListAct.this.showDialog(dialogID);
		}
		
	};
	
	/**
	 * Moves voicemail files from the older folder under the cache dir to the same name under the
	 * files dir, then removes the old folder.
	 */
	private class CacheFilesDirMigrationTask extends AsyncTask<Void, Void, Void> {
		
		private Context mContext = null;
		
		private CacheFilesDirMigrationTask(Context context) {
			mContext = context;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			File cacheDir = new File(getCacheDir(),"voicemail");  
			
			if (cacheDir.exists()) {
				File[] cacheFiles = cacheDir.listFiles();
				
				for (File f : cacheFiles) {
					Log.v("ANNA","filepath old : " + f.getAbsolutePath());
					// Builds a path relative to the files dir: a file a.amr in the cache's
					// voicemail folder becomes "/voicemail/a.amr", written under the files dir.
					String vmEncodedPath = String.format("/%s/%s", cacheDir.getName(), f.getName());
					
					File root2 = new File(getFilesDir(),"voicemail");
					// Makes sure the target folder exists before the copy opens its output stream.
					root2.mkdirs();					
					
					File dst = new File(mContext.getFilesDir(), vmEncodedPath);
					Log.v("ANN","filepath new1: " + dst.getAbsolutePath());
					
					try{
						InputStream in = new FileInputStream(f);
						OutputStream out = new FileOutputStream(dst);
						byte[] buf = new byte[1024];
						int len;
						
						// Copies in 1024-byte chunks until read returns -1 at end of file.
						while ((len = in.read(buf)) > 0){
						out.write(buf, 0, len);
						}
						
						in.close();
						out.close();
					}
					catch(FileNotFoundException ex){
					  ex.printStackTrace();
					}
					catch(IOException e){
					  e.printStackTrace();
					}
					
					f.delete();
				}
				
				// File.delete removes a directory only when it is empty.
				cacheDir.delete();
				
			}
			
			Log.v("ANNA","filepath exist cache: " + cacheDir.exists());
			
			return null;
		}
		
	}
	
	/**
	 * Gives the ordering for mExecutor's queue of pending look-up tasks.
	 */
	class DownloadThreadComparator implements Comparator<Runnable> {

		@Override
		public int compare(Runnable lhs, Runnable rhs) {
			
			return 1;
		}
		
	}
	
	/**
	 * Makes plain threads with default settings for mExecutor.
	 */
	class SimpleThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r);
		}
		
	}
			
}
