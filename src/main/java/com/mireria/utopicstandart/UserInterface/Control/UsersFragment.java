/*
 * Lists the selected device's users of one type, NORMAL or OTP, chosen through
 * UserOperationalTypesToShow before the fragment is shown. For admin devices it sends GET_USERS
 * and resends on a timer until the first new user arrives; each matching reply is parsed into a
 * User and added to the list adapter. In OTP mode the list is also prefilled from database
 * records. Tapping a row opens the user detail screen, or the keypad OTP screen for the keypad OTP
 * entry.
 */
package com.mireria.utopicstandart.UserInterface.Control;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Communication.ICommunicationObserver;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.BaseFragment;
import com.mireria.utopicstandart.Utility.UtopicApiMessageAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UsersFragment extends BaseFragment implements ICommunicationObserver {
    /**
     * Must be set before onActivityCreated runs; it picks the request timing, the database prefill
     * and which parsed users are kept.
     */
    public User.eOperationalType UserOperationalTypesToShow=User.eOperationalType.NORMAL;

    public UsersFragment() {

    }

    public static UsersFragment newInstance() {
        return new UsersFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_users, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isAlive = true;
        // Registered before GET_USERS is sent, so the device's replies reach onDataReceived.
        CommunicationManager.getInstance().addObserver(this);
        // Reset on each view creation; onDataReceived sets it once a new user is added, which ends
        // the resend loop.
        isUserSendingStarted=false;
        // layout creates the adapter and progress bar that the branches below and onDataReceived
        // use.
        layout();
        if(UserOperationalTypesToShow==User.eOperationalType.NORMAL)
        {
            if(UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                autoGetHandler = new Handler();
                // keep requesting the user list until the device starts sending it
                autoGetHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // isAlive also ends the loop, so no further request is sent once the
                        // fragment is no longer marked alive.
                        if(isUserSendingStarted==false && isAlive==true) {
                            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                            autoGetHandler.postDelayed(this, 2500);
                        }
                    }

                }, 2500);
            }else{
                // Non-admin devices get no request, so the spinner is hidden at once and the list
                // stays empty.
                pbLoading.setVisibility(View.INVISIBLE);
            }
        }
        else if(UserOperationalTypesToShow==User.eOperationalType.OTP)
        {
            if(UtopicDevice.SelectedUtopicDevice.getAdminity()) {
                CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                autoGetHandler = new Handler();
                // OTP mode polls the same way, but first after 1000 ms and then every 3000 ms.
                autoGetHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(isUserSendingStarted==false && isAlive==true) {
                            CommunicationManager.getInstance().sendData(UtopicApiMessageAdapter.createOperation(UtopicApiMessageAdapter.Operation.GET_USERS));
                            autoGetHandler.postDelayed(this, 3000);
                        }
                    }

                }, 1000);
                // Records hold the slot as a decimal string; it is turned back into two lowercase
                // hex digits so User.getNumb can reparse it, e.g. 39 becomes "27". Only slots 37
                // and above are taken as OTP entries, with counter 0.
                ArrayList<HashMap<String,String>> userfromDatabase = Database.getInstance().getAllUsers(UtopicDevice.SelectedUtopicDevice.getMacId());

                for (int i=0;i<userfromDatabase.size();i++){
                    int n=Integer.parseInt(userfromDatabase.get(i).get("user_numb"));
                    String numb=String.format("%02x", n);
                    String id =userfromDatabase.get(i).get("user_id");
                    if(n>=37){
                        adpDeviceList.add(new User("O",id,numb,0));
                    }
                }
            }else{
                pbLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(autoGetHandler!=null)
            autoGetHandler.removeCallbacks(null);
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
    public void onBackPressed() {
        SettingsNavigationActivity.instance.showUsersMain();
    }

    ListView lstUsers;
    DeviceListAdapter adpDeviceList;
    ProgressBar pbLoading;

    void layout() {
        lstUsers = getActivity().findViewById(R.id.lstUsers);
        adpDeviceList = new DeviceListAdapter();
        lstUsers.setAdapter(adpDeviceList);
        lstUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                User selectedUser = adpDeviceList.getItem(position);

                // Keypad OTP means decimal slot 39; other OTP entries and all NORMAL users go to
                // UserFragment.
                if(selectedUser.getType()== User.eOperationalType.NORMAL || !selectedUser.isKeypadOtp())
                startUserFragment(selectedUser);
                else
                    starKeypadOtpSelectionFragment(selectedUser);
            }
        });

        pbLoading = getActivity().findViewById(R.id.pbTop);
        pbLoading.setVisibility(View.VISIBLE);
    }

    void startUserFragment(User selectedUser) {

        UserFragment frg = new UserFragment();
        frg.SelectedUser = selectedUser;
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }

    void starKeypadOtpSelectionFragment(User selectedUser) {

        KeypadOtpSelectFragment frg = new KeypadOtpSelectFragment();
        frg.SelectedUser = selectedUser;
        SettingsNavigationActivity.instance.showFragment(frg, false);
    }

    /**
     * Holds users in arrival order, at most one per user id.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private List<User> mUserList;
        private LayoutInflater mInflater;


        public DeviceListAdapter() {
            super();
            mUserList = new ArrayList<User>();
            mInflater = getLayoutInflater();
        }

        public void add(User user) {
            // Duplicates are dropped by id, so repeated replies to the resend loop do not grow the
            // list.
            if (!isContains(user)) {
                mUserList.add(user);
                notifyDataSetChanged();
            }
        }

        public void clear() {
            mUserList.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mUserList.size();
        }

        @Override
        public User getItem(int position) {
            return mUserList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public boolean isContains(User user) {
            for (int i = 0; i < mUserList.size(); i++) {
                if (mUserList.get(i).getId().equals(user.getId()))
                    return true;
            }
            return false;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            view = mInflater.inflate(R.layout.row_users, null);

            TextView txtNumb = view.findViewById(R.id.txtNumb);
            TextView txtName = view.findViewById(R.id.txtName);

            User user = mUserList.get(position);

            // NORMAL rows show the decimal slot; OTP rows show the OTP slot from getNumbOfOtp,
            // "1", "2" or "0".
            if (user.getType() == User.eOperationalType.NORMAL)
                txtNumb.setText(user.getNumb());
            else if (user.getType() == User.eOperationalType.OTP)

                txtNumb.setText(user.getNumbOfOtp());
            txtName.setText(user.getName());

            return view;
        }
    }

    @Override
    public void onDataReceived(byte[] data) {
        final String msg = new String(data);
        System.out.println("users " + msg);
        // Accepts only messages starting with U or O that contain ':' and have length 10 or 15,
        // the two layouts the User parser reads, and drops any containing "000000".
        if ((msg.startsWith("U") ||msg.startsWith("O")) && msg.contains(":") && (msg.length() == 10 ||msg.length() == 15) && !msg.contains("000000")) {
            // Building the User stores it in the Database even when its type is not shown here.
            final User user = new User(msg);
            if(user.getType()==UserOperationalTypesToShow)
            {
                if (!adpDeviceList.isContains(user)) {
                    adpDeviceList.add(user);
                    // Only a newly added user stops the polling loop.
                    isUserSendingStarted=true;
                }
            }

            // Any accepted message hides the spinner, including one of the other type.
            pbLoading.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Created only when a request loop starts, so it stays null for non-admin devices.
     */
    Handler autoGetHandler;
    boolean isUserSendingStarted=false;
}
