/*
 * Lists the lock and unlock records of the selected device, fetched page by page.
 * onActivityCreated resets the counters, builds the list and, for an admin connection, asks for
 * page 0. Each matching message then arrives in onDataReceived, becomes a Report and is appended
 * through DeviceReportsAdapter, whose getView formats it. Scrolling to the end of the list asks
 * for the next page, chosen from receivedReports. Requests stop after four full pages or once 64
 * rows are listed.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends BaseFragment implements
        ICommunicationObserver {

    public ReportFragment() {
    }

    public static ReportFragment newInstance() {
        return new ReportFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reports, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Counters are reset here because the hosting activity keeps and reshows the same fragment
        // object when its tab is chosen again.
        isAlive = true;
        isReportSendingStarted = false;
        receivedReports = 0;

        layout();

        CommunicationManager.getInstance().addObserver(this);

        // Only admin connections ask the device for reports. Others just hide the spinner and
        // leave the list empty.
        if (UtopicDevice.SelectedUtopicDevice.getAdminity())
            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_REPORT, 0));
        else
            pbLoading.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(autoGetHandler!=null) {
            autoGetHandler.removeCallbacks(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The observer is added here as well as in onActivityCreated, and removed in onPause, so
        // no records are taken while the fragment is paused.
        CommunicationManager.getInstance().addObserver(this);
    }

    @Override
    public void onPause() {
        super.onPause();
       CommunicationManager.getInstance().removeObserver(this);
    }

    ProgressBar pbLoading;
    ListView lstReports;
    DeviceReportsAdapter adpDeviceReports;
    /**
     * Finds the list and spinner through the activity, so the fragment view must already be
     * attached. onActivityCreated calls this before any data request.
     */
    void layout() {
        lstReports = getActivity().findViewById(R.id.lstReports);
        adpDeviceReports = new DeviceReportsAdapter();
        lstReports.setAdapter(adpDeviceReports);
        pbLoading = getActivity().findViewById(R.id.pbTop);
        pbLoading.setVisibility(View.VISIBLE);


        lstReports.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int newState) {
                int pageIndex=-1;

                // Runs only when scrolling stops with the last row visible.
                if (newState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && ((lstReports.getLastVisiblePosition() - lstReports.getHeaderViewsCount() - lstReports.getFooterViewsCount()) >= (adpDeviceReports.getCount() - 1))) {

                    // reports arrive in pages of 16, counted with the ones left out of the list;
                    // request the next page index
                    if (receivedReports == 0) {
                        pageIndex = 0;
                    }
                    else if (receivedReports == 16) {
                        pageIndex = 1;
                    }
                    else if (receivedReports == 32) {
                        pageIndex = 2;
                    }
                    else if (receivedReports == 48) {
                        pageIndex = 3;
                    }
                    else {
                        // Any other count, for example 20 after a short page or 64 after four full
                        // ones, requests nothing, which ends paging.
                        pageIndex = -1;
                    }

                    if (pageIndex != -1) {
                        CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_REPORT, pageIndex));
                        pbLoading.setVisibility(View.VISIBLE);
                    }

                    DebugUtility.log("Count:" + String.valueOf(pageIndex));

                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });
    }


    @Override
    public void onDataReceived(byte[] data) {
        // Decoded with the platform default charset.
        String receivedData=new String(data);
        DebugUtility.log("onDataReceived:"+ receivedData);

        // A message qualifies if any of the seven action/user pairs appears anywhere in it, and
        // only while fewer than 64 rows are listed. Once 64 are listed, further records are
        // neither added nor counted.
        if ((receivedData.contains("OR") || receivedData.contains("CR")  || receivedData.contains("OM")  || receivedData.contains("CM")||
             receivedData.contains("OT") || receivedData.contains("CT")  || receivedData.contains("OF")) && adpDeviceReports.getCount() < 64) {
            // Records whose part before the first ':' contains "00" are not listed. They still
            // hide the spinner, set isReportSendingStarted and count as received.
            if(receivedData.split(":")[0].contains("00"));
            else {
                adpDeviceReports.add(new Report(receivedData));
            }
            pbLoading.setVisibility(View.GONE);
            isReportSendingStarted = true;
            receivedReports++;
        }
    }


    /**
     * Holds the Report rows in arrival order. add and clear notify the ListView so it redraws.
     */
    private class DeviceReportsAdapter extends BaseAdapter {
        private LayoutInflater mInflater = getLayoutInflater();
        private List<Report> mReportList = new ArrayList<Report>();

        public DeviceReportsAdapter() {
        }

        public void add(Report report) {
            mReportList.add(report);
            notifyDataSetChanged();
        }

        public void clear() {
            mReportList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mReportList.size();
        }

        @Override
        public Report getItem(int position) {
            return mReportList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled row views through ViewHolder, so the findViewById calls run only when a
         * row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.row_reports, null);

                holder = new ViewHolder();
                holder.txtUserNumb = convertView.findViewById(R.id.txtUserNumb);
                holder.txtUserName = convertView.findViewById(R.id.txtUserName);
                holder.imgLockType = convertView.findViewById(R.id.imgLockType);
                holder.txtTime = convertView.findViewById(R.id.txtTime);
                holder.txtTimeDate = convertView.findViewById(R.id.txtTimeDate);

                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Report item = mReportList.get(position);
            // The number column shows the row position counted from 1, not the user number from
            // the record.
            holder.txtUserNumb.setText(String.valueOf(position+1));
            holder.txtUserName.setText(item.getUserName());
            // Any event other than a lock, including an unknown first character, shows the
            // open-lock icon.
            if(item.getEventType().equals("actLocked"))
                holder.imgLockType.setImageResource(R.drawable.lock_36);
            else
                holder.imgLockType.setImageResource(R.drawable.lock_open_36);

            // getTime() returns an empty string when the raw time is malformed
            String time = item.getTime();
            // For "14:30   25.12.23", the first five characters give "14:30" and the rest, leading
            // spaces included, go to the date view.
            holder.txtTime.setText(time.length() >= 5 ? time.substring(0, 5) : time);
            holder.txtTimeDate.setText(time.length() >= 5 ? time.substring(5) : "");

            return convertView;
        }
    }

    /**
     * Caches a row's child views; the holder is stored as the row view's tag.
     */
    private static class ViewHolder {
        TextView txtUserName, txtUserNumb, txtTimeDate, txtTime;
        ImageView imgLockType;
    }

    @Override
    public void onConnected() {}

    @Override
    public void onDisconnected() {}

    boolean isReportSendingStarted=false;
    /** Reports received for this view, listed or not; the page to ask next follows from it. */
    int receivedReports=0;
    Handler autoGetHandler;
}
