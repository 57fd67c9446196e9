/*
 * Shows the OTP records stored for the selected device and lets each one be renamed or deleted
 * through a long-press menu. layout loads the records from the database into OtpRecordsAdapter. A
 * long press opens a small dialog whose Edit entry opens a tag dialog and whose Delete entry opens
 * a confirmation. Renaming writes the new tag to the database by OTP code and then re-attaches the
 * fragment to rebuild its view. Deleting removes the record from the database and from the adapter
 * list in place. The fragment registers as a communication observer but handles no device
 * messages.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.TranslationManager;

import java.util.ArrayList;
import java.util.HashMap;

public class OtpRecordsFragment extends BaseFragment implements ICommunicationObserver{

	public OtpRecordsFragment() {
	}

	public static OtpRecordsFragment newInstance() {
		return new OtpRecordsFragment();
	}

	ListView records;

	/**
	 * Second-level dialog for typing a new tag, kept in a field so its button handlers can dismiss
	 * it.
	 */
	Dialog mTagUpdateDialog;

	/**
	 * Kept in a field because its own button handlers and the red colouring after show() refer to
	 * it.
	 */
	AlertDialog deleteDialog;

	OtpRecordsAdapter adapterOtpRecords;

	int pos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.otp_records_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isAlive = true;
		CommunicationManager.getInstance().addObserver(this);
		layout();
	}

	void layout(){

		records = getActivity().findViewById(R.id.listOtpRecord);

		// The adapter holds the returned list itself rather than a copy, so delete and the
		// unlimited-label writes in getView change that list.
		adapterOtpRecords = new OtpRecordsAdapter(Database.getInstance().getOtpRecords(UtopicDevice.SelectedUtopicDevice.getMacId()));
		records.setAdapter(adapterOtpRecords);

		records.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				pos = position;

				final Dialog mDialog = new Dialog(getContext());
				mDialog.setContentView(R.layout.otprecords_dialog);

				TextView txtUpdate = mDialog.findViewById(R.id.txtLabelUpdate);
				TextView txtDelete = mDialog.findViewById(R.id.txtRecordDelete);

				txtUpdate.setText(TranslationManager.getInstance().getWord("actEdit"));
				txtDelete.setText(TranslationManager.getInstance().getWord("actDelete"));

				mDialog.show();
				mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//Controlling width and height.

				txtUpdate.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						mTagUpdateDialog = new Dialog(getContext());
						mTagUpdateDialog.setContentView(R.layout.otp_tag_update_dialog);

						TextView txt = mTagUpdateDialog.findViewById(R.id.txtEnterName);
						EditText edtNewTag = mTagUpdateDialog.findViewById(R.id.edtTagChange);
						Button btnCancel = mTagUpdateDialog.findViewById(R.id.btnCancel);
						Button btnOk = mTagUpdateDialog.findViewById(R.id.btnOk);

						txt.setText(TranslationManager.getInstance().getWord("actEnterName"));
						btnOk.setText(TranslationManager.getInstance().getWord("actAdd"));
						btnCancel.setText(TranslationManager.getInstance().getWord("actCancel"));
						// The hint shows the current tag, translated when it holds an "act" key,
						// matching how getView labels the row.
						if(adapterOtpRecords.mRecordList.get(position).get("user_tag").contains("act")) {
							edtNewTag.setHint(TranslationManager.getInstance().getWord(adapterOtpRecords.mRecordList.get(position).get("user_tag")));
						} else {
							edtNewTag.setHint(adapterOtpRecords.mRecordList.get(position).get("user_tag"));
						}
						mTagUpdateDialog.show();
						mTagUpdateDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//Controlling width and height.

						btnOk.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {

								// The record is identified by its otp_code, not by its position,
								// when the database is updated.
								String OtpCode = adapterOtpRecords.mRecordList.get(position).get("otp_code");
								Database.getInstance().updateOtpRecordTag(UtopicDevice.SelectedUtopicDevice.getMacId(), OtpCode, edtNewTag.getText().toString());
								// Detaching and re-attaching the fragment in one transaction
								// destroys and recreates its view, so the list is laid out again
								// with the new tag.
								FragmentTransaction ft = getParentFragmentManager().beginTransaction();
								ft.detach(OtpRecordsFragment.this);
								ft.attach(OtpRecordsFragment.this);
								ft.commit();

								// Both dialogs close after saving, while Cancel closes only the
								// tag dialog and leaves the menu open.
								mTagUpdateDialog.dismiss();
								mDialog.dismiss();
							}

						});

						btnCancel.setOnClickListener(new View.OnClickListener(){

							@Override
							public void onClick(View v) {
								mTagUpdateDialog.dismiss();
							}

						});

					}
				});

				txtDelete.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// In this dialog the negative button deletes and the positive button
						// cancels; both also close the menu dialog.
						deleteDialog = new AlertDialog.Builder(getActivity()).setTitle(TranslationManager.getInstance().getWord("actWarning")).setMessage(TranslationManager.getInstance().getWord("actDeleteRecordAreYouSure"))
								.setNegativeButton(TranslationManager.getInstance().getWord("actQSLocked"), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// The database row is deleted by the otp_code that getItem
										// returns, then the same index is removed from the adapter
										// list. delete does not notify, so the next line refreshes
										// the view.
										Database.getInstance().deleteOtpRecord(adapterOtpRecords.getItem(position));
										adapterOtpRecords.delete(position);
										adapterOtpRecords.notifyDataSetChanged();

										deleteDialog.dismiss();
										mDialog.dismiss();
									}
								}).setPositiveButton((TranslationManager.getInstance().getWord("actQSNotLocked")), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										deleteDialog.dismiss();
										mDialog.dismiss();
									}
								}).show();
						// getButton returns a button only after show(); show() here returns the
						// dialog assigned to deleteDialog.
						deleteDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.RED);
						deleteDialog.show();
					}
				});

				return true;
			}
		});
	}

	@Override
	public void onBackPressed(){
		// Back goes to the main users screen through the activity's shared instance.
		SettingsNavigationActivity.instance.showUsersMain();
	}

	/**
	 * Row views for one record, stored as the row's tag so that recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		TextView txtLabel;
		TextView txtCode;
		TextView txtStartDate;
		TextView txtEndDate;
		TextView txtCreationDate;
	}

	private class OtpRecordsAdapter extends BaseAdapter {
		/**
		 * Package-visible so the long-press handlers can read tags and codes by index.
		 */
		ArrayList<HashMap<String, String>> mRecordList;

		private LayoutInflater mInflater;
		/**
		 * Reassigned on every getView call; it only carries the current row's views within that
		 * call.
		 */
		private ViewHolder holder;

		public OtpRecordsAdapter(ArrayList<HashMap<String, String>> RecordList) {
			super();
			mInflater = getLayoutInflater();
			mRecordList = RecordList;
		}

		public void clear(){
			mRecordList.clear();
			notifyDataSetChanged();
		}

		/**
		 * Removes by index without notifying; callers must call notifyDataSetChanged.
		 */
		public void delete(int pos){
			mRecordList.remove(pos);
		}

		public int getCount() {
			return mRecordList.size();
		}

		/**
		 * Returns the record's otp_code, which the delete and update paths use as the record key.
		 */
		public String getItem(int pos) {
			return mRecordList.get(pos).get("otp_code");
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(int pos, View view, ViewGroup parent) {

			if (view == null) {
				view = mInflater.inflate(R.layout.row_otp_records, null);

				holder = new ViewHolder();
				holder.txtLabel = view.findViewById(R.id.txtLabel);
				holder.txtCode = view.findViewById(R.id.txtCode);
				holder.txtStartDate = view.findViewById(R.id.txtStartDate);
				holder.txtEndDate = view.findViewById(R.id.txtEndDate);
				holder.txtCreationDate = view.findViewById(R.id.txtCreationDate);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// An empty start or end is replaced inside the record map with the translated
			// unlimited word, so the change stays in the list for later calls, not just in the row
			// text.
			if (mRecordList.get(pos).get("user_start") == "" || mRecordList.get(pos).get("user_start").equals("")){
				mRecordList.get(pos).put("user_start", TranslationManager.getInstance().getWord("actSetUnlimited"));
			}

			if (mRecordList.get(pos).get("user_end") == "" || mRecordList.get(pos).get("user_end").equals("")){
				mRecordList.get(pos).put("user_end", TranslationManager.getInstance().getWord("actSetUnlimited"));
			}

			// A tag containing "act" is a translation key; any other tag, such as one typed in the
			// edit dialog, is shown as stored.
			if (mRecordList.get(pos).get("user_tag").contains("act")) {
				holder.txtLabel.setText(TranslationManager.getInstance().getWord(mRecordList.get(pos).get("user_tag")));
			} else {
				holder.txtLabel.setText(mRecordList.get(pos).get("user_tag"));
			}

			// The creation date is shown as stored, without a label prefix.
			holder.txtCode.setText(mRecordList.get(pos).get("otp_code"));
			holder.txtStartDate.setText(TranslationManager.getInstance().getWord("actTimeStart") + ": " + mRecordList.get(pos).get("user_start"));
			holder.txtEndDate.setText(TranslationManager.getInstance().getWord("actTimeEnd") + ": " + mRecordList.get(pos).get("user_end"));
			holder.txtCreationDate.setText(mRecordList.get(pos).get("creation_date"));

			return view;
		}
	}

	/**
	 * Registered as an observer in onActivityCreated, yet device messages and connection changes
	 * are ignored here.
	 */
	@Override
	public void onDataReceived(byte[] result) {

	}

	@Override
	public void onDisconnected() {

	}

	@Override
	public void onConnected() {

	}
}
