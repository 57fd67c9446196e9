/*
 * Lists five keypad OTP user categories built from the selected device's first OTP template, and
 * lets the user pick one or delete the current user. Picking a row opens KeypadOtpCreateFragment
 * with SelectedUser and the chosen category. Deleting is a two-step exchange with the device.
 * After confirmation the fragment sends GET_READY_FOR_DELETE_USER, onDataReceived answers a "DELS"
 * reply with DELETE_USER, and a "DOK" reply removes the user from the database and returns to the
 * users list. SelectedUser must be set before the fragment is shown, because the create screen,
 * the delete request and back navigation all read it.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class KeypadOtpSelectFragment extends BaseFragment implements ICommunicationObserver{

	public KeypadOtpSelectFragment() {
	}

	ListView lstOtpUserTypes;
	KeypadOtpListAdapter adpUserList;
	Button btnDelete;


	/**
	 * User whose OTP is being set up or deleted. It is passed on to the create screen, used for
	 * the DELETE_USER payload and the local delete, and its type picks the list shown on back.
	 */
	public User SelectedUser;

	public static KeypadOtpSelectFragment newInstance() {
		return new KeypadOtpSelectFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_keypad_otp_select, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isAlive = true;
		// Device replies reach onDataReceived from here and after each onResume, until onPause
		// removes the observer.
		CommunicationManager.getInstance().addObserver(this);
		layout();
	}

	@Override
	public void onResume() {
		super.onResume();
		CommunicationManager.getInstance().addObserver(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CommunicationManager.getInstance().removeObserver(this);
	}

	@Override
	public void onBackPressed(){
		UsersFragment objFrg = UsersFragment.newInstance();
		// Returns to the users list filtered to the selected user's type.
		objFrg.UserOperationalTypesToShow = SelectedUser.getType();
		SettingsNavigationActivity.instance.showFragment(objFrg, true);
	}


	/**
	 * Builds the category list and wires the row and delete handlers. It runs once from
	 * onActivityCreated, after the view is inflated, because it looks views up through the
	 * activity.
	 */
	void layout(){

		btnDelete = getActivity().findViewById(R.id.btnDelete);
		btnDelete.setText(TranslationManager.getInstance().getWord("actDeleteUserButton"));

		lstOtpUserTypes = getActivity().findViewById(R.id.lstOtpUserTypes);
		adpUserList = new KeypadOtpListAdapter();

		// Every category gets today's date as its start, formatted as two-digit day, two-digit
		// month and four-digit year separated by dots.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		java.util.Date today = new Date();

		// Only the first template row is read, so the selected device must have at least one;
		// get(0) on an empty list throws.
		ArrayList<HashMap<String, String>> OtpTemplates = Database.getInstance().getOtpTemplates(UtopicDevice.SelectedUtopicDevice.getMacId());

		// A stored label that contains "act" is treated as a translation key and translated; any
		// other label is shown as stored. Ids 0 to 4 follow the order of the keys read below,
		// starting with actGuest.
		String Name = OtpTemplates.get(0).get("actGuest");
		if (Name.contains("act")) {
			adpUserList.add(new KeypadOtpUser(0, TranslationManager.getInstance().getWord(Name), true, df.format(today)));
		} else {
			adpUserList.add(new KeypadOtpUser(0, Name, true, df.format(today)));
		}

		Name = OtpTemplates.get(0).get("actAdministrator");
		if (Name.contains("act")) {
			adpUserList.add(new KeypadOtpUser(1, TranslationManager.getInstance().getWord(Name), true, df.format(today)));
		} else {
			adpUserList.add(new KeypadOtpUser(1, Name, true, df.format(today)));
		}

		Name = OtpTemplates.get(0).get("actRoomService");
		if (Name.contains("act")) {
			adpUserList.add(new KeypadOtpUser(2, TranslationManager.getInstance().getWord(Name), true, df.format(today)));
		} else {
			adpUserList.add(new KeypadOtpUser(2, Name, true, df.format(today)));
		}

		Name = OtpTemplates.get(0).get("actMaintenance");
		if (Name.contains("act")){
			adpUserList.add(new KeypadOtpUser(3, TranslationManager.getInstance().getWord(Name), true, df.format(today)));
		}
		else {
			adpUserList.add(new KeypadOtpUser(3, Name, true, df.format(today)));
		}

		Name = OtpTemplates.get(0).get("actRunner");
		if (Name.contains("act")){
			adpUserList.add(new KeypadOtpUser(4, TranslationManager.getInstance().getWord(Name), true, df.format(today)));
		}
		else {
			adpUserList.add(new KeypadOtpUser(4, Name, true, df.format(today)));
		}

		lstOtpUserTypes.setAdapter(adpUserList);

		lstOtpUserTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {

				// The list position equals the index in the adapter list, so this is the category
				// built above at that position.
				startKeypadOtpCreateFragment(adpUserList.getItem(position));
			}
		});

		btnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIUtility.ShowYesNoDialog(getActivity(), TranslationManager.getInstance().getWord("actWarning"), TranslationManager.getInstance().getWord("actDeleteUser"), new UIUtility.ResultHandler() {
					@Override
					public void onYes() {
						// Only the preparation request goes out here; the actual delete is sent
						// from onDataReceived once the device replies "DELS". The sending dialog
						// stays up until "DOK" arrives.
						CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_READY_FOR_DELETE_USER));
						ProgressDialogHelper.showSendingDialog(getActivity());
					}
					@Override
					public void onNo() {
					}
				});
			}
		});

		// Visibility reflects the connection state at layout time only; onConnected and
		// onDisconnected leave it unchanged.
		if (!CommunicationManager.getInstance().isConnected()){
			btnDelete.setVisibility(View.GONE);
		} else
			btnDelete.setVisibility(View.VISIBLE);
	}

	/**
	 * Hands both the current user and the chosen category to the create screen.
	 */
	void startKeypadOtpCreateFragment(KeypadOtpUser UserCategory){
		KeypadOtpCreateFragment objFrg = new KeypadOtpCreateFragment();
		objFrg.SelectedUser = SelectedUser;
		objFrg.SelectedKeypadUser = UserCategory;
		SettingsNavigationActivity.instance.showFragment(objFrg, false);
	}

	/**
	 * Adapter over KeypadOtpUser items. add and clear refresh the list at once through
	 * notifyDataSetChanged.
	 */
	private class KeypadOtpListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<KeypadOtpUser> mUserList;

		public KeypadOtpListAdapter() {
			super();
			mInflater = getLayoutInflater();
			mUserList = new ArrayList<KeypadOtpUser>();
		}

		public void add(KeypadOtpUser user){
			mUserList.add(user);
			notifyDataSetChanged();
		}

		public void clear(){
			mUserList.clear();
			notifyDataSetChanged();
		}

		public int getCount() {
			return mUserList.size();
		}

		public KeypadOtpUser getItem(int pos) {
			return mUserList.get(pos);
		}

		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Inflates a fresh row on each call and shows only Label; Id, isMulti and StartDate travel
		 * only with the item passed to the create screen.
		 */
		public View getView(int pos, View view, ViewGroup parent) {
			view = mInflater.inflate(R.layout.row_keypad_otp_user, null);
			TextView textView = view.findViewById(R.id.text1);
			textView.setText(mUserList.get(pos).Label);
			return view;
		}
	}


	@Override
	public void onDataReceived(byte[] result) {

		// The reply bytes are decoded with the platform default charset and compared as whole
		// strings, so any extra character makes neither branch match.
		String Reply = new String (result);

		// DELS means the device is ready. The user number goes as the value from
		// getNumbAsTwoDigitsAndHex.
		if (Reply.equals("DELS")){
			//Send the delete request
			CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_USER, new Object[]{SelectedUser.getNumbAsTwoDigitsAndHex()}));

			// The same DELETE_USER message is sent again 250 ms later, on a Handler bound to the
			// current thread's looper.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					//Send the delete request again
					CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.DELETE_USER, new Object[]{SelectedUser.getNumbAsTwoDigitsAndHex()}));
				}
			}, 250);

		} else if (Reply.equals("DOK")){
			// DOK means the device confirmed. The local row is removed by device MAC, user id and
			// number; the dialog then closes, and onBackPressed navigates to the users list.
			Database.getInstance().deleteUser(UtopicDevice.SelectedUtopicDevice.getMacId(), SelectedUser.getId(), SelectedUser.getNumb());
			UIUtility.ShowToastMessage(getActivity(), TranslationManager.getInstance().getWord("actUserDeleted"));
			ProgressDialogHelper.finishAlertView();
			onBackPressed();
		}
	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnected() {

	}
}
