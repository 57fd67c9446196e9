/*
 * Lists update notes in a ListView. onCreate reads the "Infos" string array from the fragment
 * arguments. onActivityCreated finds the list and attaches an adapter that copies the array into
 * its own list and inflates one row_info row per note. Pressing back returns to
 * DeviceUpdateFragment.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;

import java.util.ArrayList;
import java.util.List;

public class DeviceUpdateInfo extends BaseFragment {

    /**
     * The notes are given in the arguments as the String array "Infos", which the system keeps
     * when it builds the fragment again.
     */
    public static DeviceUpdateInfo newInstance() { return new DeviceUpdateInfo(); }

    ListView lstInfos;
    UpdateInfosAdapter adpUpdateInfos;
    public String[] Infos;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The arguments must be set and must hold a non-null "Infos" array, because the adapter
        // reads its length. Bundle.getStringArray returns null for a missing key.
        this.Infos = getArguments().getStringArray("Infos");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_device_update_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isAlive = true;

        layout();
    }

    @Override
    public void onBackPressed()
    {
        SettingsNavigationActivity.instance.showFragment(DeviceUpdateFragment.newInstance(), true);
    }

    void layout()
    {
        this.lstInfos = getActivity().findViewById(R.id.lstInfos);
        // Infos is read from the arguments in onCreate.
        this.adpUpdateInfos = new UpdateInfosAdapter(this.Infos);

        this.lstInfos.setAdapter(this.adpUpdateInfos);
    }

    private class UpdateInfosAdapter extends BaseAdapter
    {
        private List<String> mInfos;
        private LayoutInflater mInflater;

        public UpdateInfosAdapter(String[] Infos)
        {
            // The fragment's inflater is used for every row.
            this.mInflater = getLayoutInflater();
            this.mInfos = new ArrayList<String>();

            // The notes are copied into an ArrayList, so add and clear change only the adapter's
            // list and not Infos.
            for(int i = 0; i < Infos.length; i++)
            {
                this.mInfos.add(Infos[i]);
            }

            notifyDataSetChanged();
        }

        public void add(String info)
        {
            this.mInfos.add(info);
            notifyDataSetChanged();
        }

        public void clear()
        {
            this.mInfos.clear();
            notifyDataSetChanged();
        }

        @Override public int getCount() {
            return this.mInfos.size();
        }

        @Override public String getItem(int i) {
            return this.mInfos.get(i);
        }

        @Override public long getItemId(int i) {
            // The row position serves as its id.
            return i;
        }

        @Override public View getView(int i, View view, ViewGroup viewGroup) {

            // A new row is inflated on every call, and the recycled view passed in is not reused.
            view = this.mInflater.inflate(R.layout.row_info, null);

            TextView txtInfo = view.findViewById(R.id.txtInfo);
            txtInfo.setText(this.mInfos.get(i));

            return view;
        }
    }
}
