/*
 * Shows every stored voicemail in a checkable list and deletes the checked ones after a
 * confirmation dialog. onCreate loads all voicemails newest first, caches each distinct number's
 * contact photo, name and phone type, and builds an adapter whose rows read that cache and the
 * selection list. Tapping a row flips its checkbox, updates selectedVoicemails and enables or
 * disables the delete action item, so onCreateOptionsMenu must have created that item before the
 * first tap. Confirming deletes each selected row through the content resolver, clears the
 * matching notification, notifies observers and finishes. Dialog creation, resume, pause and
 * behavior changes go first to a StateDialogBehaviorAdapter.
 */
package com.obmemex.pelsavex.voicemail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectResource;

public class BulkDeleteListAct extends StatefulSherlockListActivity<SyncStrategy, VoiceAppState>
	implements IStateDialogBehaviorAdapter, IStateDialogBehaviorAdapter.StateDialogBehaviorAdaptee {
	
	private final static Logger logger = Logger.getLogger(BulkDeleteListAct.class);
	
	@InjectResource(R.string.action_bar_title) String action_bar_title;
	@InjectResource(R.string.action_bar_confirm_delete_button) String action_bar_confirm_delete_button;
	@InjectResource(R.string.action_bar_cancel_delete_button) String action_bar_cancel_delete_button;
	@InjectResource(R.string.confirm_delete_dialog_title) String confirm_delete_dialog_title;
	@InjectResource(R.string.confirm_delete_dialog_message) String confirm_delete_dialog_message;
	@InjectResource(R.string.confirm_delete_dialog_button_delete) String confirm_delete_dialog_button_delete;
	@InjectResource(R.string.confirm_delete_dialog_button_cancel) String confirm_delete_dialog_button_cancel;
	@InjectResource(R.string.cancel_delete_dialog_title) String cancel_delete_dialog_title;
	@InjectResource(R.string.cancel_delete_dialog_message) String cancel_delete_dialog_message;
	@InjectResource(R.string.cancel_delete_dialog_button_cancel) String cancel_delete_dialog_button_cancel;
	@InjectResource(R.string.cancel_delete_dialog_button_back) String cancel_delete_dialog_button_back;
	@InjectResource(R.string.unknown_contact) String unknown_contact;
	@Inject protected SharedPreferences mSharedPreferences;
	
	/**
	 * Both extras restore the list's scroll position in onCreate; when the launching intent omits
	 * them, the list starts at the top with no offset.
	 */
	@InjectExtra(value = EXTRA_FIRST_VISIBLE_POSITION, optional = true)
	int firstVisibleIndex = 0;
	@InjectExtra(value = EXTRA_Y_OFFSET, optional = true)
	int firstVisibleTop = 0;
	
	/**
	 * Built in onCreate and then handed dialog creation, lifecycle calls and behavior changes.
	 */
	IStateDialogBehaviorAdapter.StateDialogBehaviorAdapter mStateDialogBehaviorAdapter = null;
	/**
	 * Keyed by phone number: first is the contact photo or null, second is {contact name, phone
	 * type}. Filled once in onCreate with one entry per distinct number, then only read by
	 * getView.
	 */
	HashMap<String, Pair<Bitmap, String[]>> mCache = new HashMap<String, Pair<Bitmap,String[]>>();
	
	/**
	 * Item ids for the two action bar buttons, compared in onOptionsItemSelected.
	 */
	public static final int MENU_DELETE = 16852;
	public static final int MENU_CANCEL = 30574;
	MenuItem bDelete;
	/**
	 * Dialog id used by showDialog, onCreateDialog and removeDialog.
	 */
	private static final int SHOW_CONFIRM_DELETE_DIALOG = 0x2C5F;
	
	List<Voicemail> allVoicemailList;
	/**
	 * Ids of the checked voicemails. Rows are recycled, so this list, not the checkbox widgets,
	 * holds the selection that getView and the delete loop read.
	 */
	List<Long> selectedVoicemails = new ArrayList<Long>();
	
	@Override
	public void onApplicationBehaviorChanged(SyncStrategy strategy,
			boolean isForeground) {
		// The base class is updated before the dialog adapter sees the new strategy.
		super.onApplicationBehaviorChanged(strategy, isForeground);
		mStateDialogBehaviorAdapter.onApplicationBehaviorChanged(strategy, isForeground);
	}
		
	public static final String EXTRA_FIRST_VISIBLE_POSITION = "EXTRA_FIRST_VISIBLE_POSITION";
	public static final String EXTRA_Y_OFFSET = "EXTRA_Y_OFFSET";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that views built from then on use it.
		this.setTheme(R.style.Theme_Sherlock);
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(action_bar_title);
		
		this.mStateDialogBehaviorAdapter = new StateDialogBehaviorAdapter(this);
		
		// Kept in a field because the delete dialog later uses it to turn a queried cursor into a
		// Voicemail.
		this.mVoicemailProviderHelper = VoicemailProviderHelpers.createPackageScopedVoicemailProvider(this);
		// A null selection returns every voicemail, sorted by the date column with the newest
		// first.
		allVoicemailList = mVoicemailProviderHelper.getAllVoicemails(null, "date", VoicemailProviderHelper.SortOrder.DESCENDING);
		
		for(Voicemail voicemail : allVoicemailList) {
			// Only the first voicemail from a number loads the photo and contact data; later ones
			// from the same number reuse the entry.
			if (!(mCache.containsKey(voicemail.getNumber()))) {
				Bitmap b = null;
				if (voicemail.getContactIconUri(this)!=null) {
					try {
						// If there is no icon URI or loading fails, b stays null and the row later
						// falls back to the default caller icon.
						b = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), 
								voicemail.getContactIconUri(this));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				mCache.put(
						voicemail.getNumber(), 
						new Pair<Bitmap, String[]>(b, new String[] { voicemail.getContactName(this), voicemail.getPhoneType(this)})
					);
			}
		}
		
		ArrayAdapter<Voicemail> adapter = new ArrayAdapter<Voicemail>(
				this,
				R.layout.voicemail_list_item,
				R.id.tvSenderName,
				allVoicemailList
			) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View rowView = convertView;

				// A row is inflated and its views looked up only when no recycled view is offered;
				// the ViewHolder tag saves those lookups on reuse.
				if (rowView == null) {
					rowView = getLayoutInflater().inflate(R.layout.delete_voicemail_list_item, null);
					ViewHolder viewHolder = new ViewHolder();
					viewHolder.tvSenderName = (TextView) rowView.findViewById(R.id.tvSenderName);
					viewHolder.tvNumber = (TextView) rowView.findViewById(R.id.tvNumber);
					viewHolder.tvDay = (TextView) rowView.findViewById(R.id.tvDay);
					viewHolder.ivSenderPhoto = (ImageView) rowView.findViewById(R.id.ivSenderPhoto);
					viewHolder.checkbox = (CheckBox) rowView.findViewById(R.id.checkboxSelect);
					rowView.setTag(viewHolder);
				}
				
				Voicemail voicemail = allVoicemailList.get(position);
				ViewHolder viewHolder = (ViewHolder) rowView.getTag();
				
				// The record-type icon is not kept in the ViewHolder, so it is looked up on every
				// call.
				ImageView ivRecordType = (ImageView)rowView.findViewById(R.id.ivRecordType);
				// Item types 0, 1 and 2 select the voicemail, callback and missed-call icons.
				if (voicemail.getItemType() == 0) {
					ivRecordType.setImageResource(R.drawable.stat_notify_voicemail);
				} else if (voicemail.getItemType() == 1) {
					ivRecordType.setImageResource(R.drawable.callback);
				} else if (voicemail.getItemType() == 2) {
					ivRecordType.setImageResource(R.drawable.misscall);
				}
				
				// A number equal to the unknown_contact string is shown under the generic unknown
				// label with an empty number line.
				if (voicemail.getNumber().equals(unknown_contact)) {
					viewHolder.tvSenderName.setText(getResources().getString(R.string.unknown));
					viewHolder.tvNumber.setText(null);
				} else {
					// With a cached contact name, the second line joins phone type and number,
					// e.g. type "Mobile" and number "5551234" give "Mobile 5551234"; with no name
					// the number itself becomes the title.
					if (mCache.containsKey(voicemail.getNumber())
							&& mCache.get(voicemail.getNumber()).second[0] != null) {
						viewHolder.tvNumber.setText(mCache.get(voicemail.getNumber()).second[1] + " " + voicemail.getNumber());
						viewHolder.tvSenderName.setText(mCache.get(voicemail.getNumber()).second[0]);
					} else {
						viewHolder.tvSenderName.setText(voicemail.getNumber());
						viewHolder.tvNumber.setText(null);
					}
				}
				
				// The default caller icon is used both when the number has no cache entry and when
				// its cached bitmap is null.
				if (mCache.containsKey(voicemail.getNumber())) {
					Bitmap tmp = mCache.get(voicemail.getNumber()).first;
					
					if (tmp != null) {
						viewHolder.ivSenderPhoto.setImageBitmap(tmp);
					} else {
						viewHolder.ivSenderPhoto.setImageResource(R.drawable.caller_icon_list);	
					}
				} else {
					viewHolder.ivSenderPhoto.setImageResource(R.drawable.caller_icon_list);	
				}
				
				viewHolder.tvDay.setText(voicemail.getDayFromNowOn(BulkDeleteListAct.this));
				// Checked state comes from selectedVoicemails so a recycled view does not keep the
				// previous row's tick.
				viewHolder.checkbox.setChecked(selectedVoicemails.contains(voicemail.getId()));
				
				// Read items are dimmed with grey text and the type icon at alpha 128 of 255;
				// unread ones use white text and a fully opaque icon.
				if (voicemail.isRead()) {
					viewHolder.tvSenderName.setTextColor(0xffaaaaaa);
					viewHolder.tvNumber.setTextColor(0xff999999);
					viewHolder.tvDay.setTextColor(0xffaaaaaa);
					ivRecordType.setAlpha(128);
				} else {
					viewHolder.tvSenderName.setTextColor(Color.WHITE);
					viewHolder.tvNumber.setTextColor(0xffcccccc);
					viewHolder.tvDay.setTextColor(Color.WHITE);
					ivRecordType.setAlpha(255);
				}
				
				return rowView;
			}
			
		};
					
		setListAdapter(adapter);
		
		logger.v("firstVisibleIndex: " + firstVisibleIndex + ", firstVisibleTop: " + firstVisibleTop);
		// Restores the scroll position passed in the extras, 0 and 0 by default.
		getListView().setSelectionFromTop(firstVisibleIndex, firstVisibleTop);
		
	}
	
	private VoicemailProviderHelper mVoicemailProviderHelper;
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		logger.v(String.format("onListItemClick: %d, %d", position, id));
		
		logger.v("onListItemClick - id: " + allVoicemailList.get(position).getId());
		
		// v is the row view built by getView, so its tag is the ViewHolder set there.
		ViewHolder viewHolder = (ViewHolder) v.getTag();
		viewHolder.checkbox.setChecked(
				!viewHolder.checkbox.isChecked()
			);
		
		// The selection follows the checkbox's new state; an id is only added when absent, so the
		// list holds no duplicates.
		long vmid = allVoicemailList.get(position).getId();
		if (viewHolder.checkbox.isChecked()) {
			if (!selectedVoicemails.contains(vmid)) {
				selectedVoicemails.add(vmid);
			}
		} else {
			// vmid is a long, which cannot match remove(int), so boxing selects remove(Object) and
			// the id is removed by value.
			selectedVoicemails.remove(vmid);
		}
		
		// The delete button is enabled exactly when at least one voicemail is selected.
		if (selectedVoicemails.isEmpty()) {
			bDelete.setEnabled(false);
		} else {
			bDelete.setEnabled(true);
		}
	}
	
	@Override
	public Dialog onCreateDialog(int id, Bundle bundle) {
		// The state adapter gets the first chance to build the dialog; only when it returns null
		// does this class's own switch run.
		Dialog dialog = mStateDialogBehaviorAdapter.onCreateDialogBaseImpl(id, bundle);
		
		if (dialog == null) {
			switch (id) {
			case SHOW_CONFIRM_DELETE_DIALOG:
				dialog = new AlertDialog.Builder(this).
							setTitle(confirm_delete_dialog_title).
							setMessage(confirm_delete_dialog_message).
							setPositiveButton(confirm_delete_dialog_button_delete, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialogInterface, int which) {
									
									// Deletes one row per selected id, querying it first so the
									// unread notification can be cleared before the row
									// disappears. An id whose row is already gone, for example
									// removed by a sync, is skipped.
									for (int i = 0; i < selectedVoicemails.size() ; i++) {
										Cursor vmCursor = BulkDeleteListAct.this.getContentResolver().
												query(
														VoicemailContract.Voicemails.CONTENT_URI, 
														null, 
														String.format("%s = ? ", BaseColumns._ID), 
														new String[] { String.valueOf(selectedVoicemails.get(i)) }, 
														null
													);
										if (!vmCursor.moveToFirst()) {
											vmCursor.close();
											continue;
										}
										Voicemail mVoicemail = BulkDeleteListAct.this.mVoicemailProviderHelper.getVoicemailByCursor(vmCursor);
										vmCursor.close();
										
										if (!mVoicemail.isRead()) {
											// The notification with id 1 is cancelled only for an
											// unread item whose type equals the stored
											// latestItemType preference, which defaults to 0.
											if (mVoicemail.getItemType() == mSharedPreferences.getInt("latestItemType", 0)) {
												/* Clear notification */
												mNotificationManager.cancel(1);
											}
										}
										
										BulkDeleteListAct.this.getContentResolver().delete(
												VoicemailContract.Voicemails.CONTENT_URI, 
												String.format("%s = ?", BaseColumns._ID), 
												new String[] { String.valueOf(selectedVoicemails.get(i)) }
											);
									}
									
									// After the loop, one change notification on the delete URI
									// tells observers that rows were removed.
									BulkDeleteListAct.this.getContentResolver().notifyChange(VoicemailContract.Voicemails.CONTENT_URI_DELETE, null);
									
									// The dialog is removed rather than dismissed so it is rebuilt
									// next time, then the screen closes.
									BulkDeleteListAct.this.removeDialog(SHOW_CONFIRM_DELETE_DIALOG);
									BulkDeleteListAct.this.finish();
								}
							}).setNegativeButton(confirm_delete_dialog_button_cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Cancelling keeps the current selection and only discards the
									// dialog.
									BulkDeleteListAct.this.removeDialog(SHOW_CONFIRM_DELETE_DIALOG);
								}
							}).
							create();
				break;
			default:
				dialog = super.onCreateDialog(id, bundle);
				break;
			}
		}
			
		return dialog;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaves without a transition animation, like the cancel and home buttons.
		overridePendingTransition(0,0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The state adapter follows the activity's resume and pause so it can track foreground
		// state.
		this.mStateDialogBehaviorAdapter.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		this.mStateDialogBehaviorAdapter.onPause();
	}
	
	@Inject private NotificationManager mNotificationManager;
	
	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Delete starts disabled and is enabled by onListItemClick once something is selected.
		this.bDelete = menu.add(Menu.NONE, MENU_DELETE, 1, action_bar_confirm_delete_button);
		bDelete.setEnabled(false);
		bDelete.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		MenuItem bCancel = menu.add(Menu.NONE, MENU_CANCEL, Menu.NONE, action_bar_cancel_delete_button);
		bCancel.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Returning true makes the menu show.
		return true;
	}
	
	/**
	 * Caches a row's views; stored as the row view's tag by getView and read back in
	 * onListItemClick.
	 */
	public class ViewHolder {
		private ImageView ivSenderPhoto;
		private TextView tvNumber;
		private TextView tvSenderName;
		private TextView tvDay;
		private CheckBox checkbox;
	}

	/**
	 * Sync results need no display on this screen, so the callback does nothing.
	 */
	@Override
	public void updateLastSyncResult(boolean isShowDialog) {
		
	}
	
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		logger.v("onOptionsItemSelected - item: " + item.getItemId());
		// Delete opens the confirmation dialog; cancel and the home button both close the screen
		// without animation.
		if (item.getItemId() == MENU_DELETE) {
			this.showDialog(SHOW_CONFIRM_DELETE_DIALOG);
		} else if (item.getItemId() == MENU_CANCEL) {
			this.finish();
			overridePendingTransition(0,0);
		} else if (item.getItemId() == android.R.id.home) {
			this.finish();
			overridePendingTransition(0, 0);
		}
		return false;
	}

}
