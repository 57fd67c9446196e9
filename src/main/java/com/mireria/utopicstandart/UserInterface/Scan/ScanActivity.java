/*
 * Scans for nearby Bluetooth LE devices, lists them, and opens the control, naming, OTP or
 * settings screen from user actions. onCreate runs bluetoothScan, which checks the adapter,
 * permissions and enabled state and ends in scanLeDevice(true); it also seeds the list with
 * devices recorded in the database. Results from either scan callback go through BleDeviceFounded,
 * which filters by name and signal, collects OTP candidates, may open the favourite device
 * directly, and appends to mFoundDevices. refreshDevicesList copies into the adapter only the
 * entries whose recorded status matches the isShowKnowns toggle. Each scan stops itself after 6000
 * ms through mScanHandler.
 */
package com.mireria.utopicstandart.UserInterface.Scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mireria.utopicstandart.Communication.CommunicationManager;
import com.mireria.utopicstandart.Data.UtopicDevice;
import com.mireria.utopicstandart.Database.Database;
import com.mireria.utopicstandart.Database.SharedPreferencesControl;
import com.mireria.utopicstandart.R;
import com.mireria.utopicstandart.UserInterface.AppSettings.SettingsActivity;
import com.mireria.utopicstandart.UserInterface.Control.ControlNavigationActivity;
import com.mireria.utopicstandart.UserInterface.OtpUser.OtpUserActivity;
import com.mireria.utopicstandart.Utility.DebugUtility;
import com.mireria.utopicstandart.Utility.ProgressDialogHelper;
import com.mireria.utopicstandart.Utility.TranslationManager;
import com.mireria.utopicstandart.Utility.UIUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ScanActivity extends Activity {

	/**
	 * Request code for the location and Bluetooth permission requests made from the warning
	 * dialogs; onRequestPermissionsResult handles it together with REQUEST_BLUETOOTH.
	 */
	private static final int REQUEST_ENABLE_COARSE_LOCATION = 100;


	DeviceListAdapter lstDevicesAdapter;

	ImageButton btnAdd, btnSettings;
	/**
	 * Every device added so far, both seeded from the database and found by scanning, with no
	 * filtering by the toggle; the same MAC can appear twice here because the adapter, not this
	 * list, collapses duplicates.
	 */
	public List<UtopicDevice> mFoundDevices;

	ListView lstDevices;
	SwipeRefreshLayout swpRefreshLayout;
	/**
	 * isScanning blocks a second scan from starting; isShowKnowns true shows only devices recorded
	 * in the database, false only unrecorded ones.
	 */
	boolean isScanning = false, isShowKnowns = true;

	private BluetoothAdapter mBluetoothAdapter;
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Created in bluetoothScan and used to post the 6000 ms auto-stop, so it must exist before any
	 * scan starts.
	 */
	private Handler mScanHandler;
	Handler sameConnectionBug;

	private Runnable mScanRunnable;


	private BluetoothLeScanner mLEScanner;
	private ScanSettings settings;
	private List<ScanFilter> filters;

	/**
	 * Addresses already handled during the current scan, cleared at every scan start so each
	 * device is processed once per scan.
	 */
	private List<String> mBleFoundDevices;
	/**
	 * Name-matched devices with a signal magnitude under 90, kept strongest first and handed to
	 * OtpUserActivity.
	 */
	private List<UtopicDevice> mBleOtpFoundDevices;
	Button btnUseOtpCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters: the lists must exist before the listeners use them, the language must be
		// selected before layout reads translated text, and layout must run before bluetoothScan
		// because scanLeDevice drives swpRefreshLayout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan);
		mFoundDevices = new ArrayList<>();
		mBleFoundDevices = new ArrayList<>();
		mBleOtpFoundDevices = new ArrayList<>();
		setLanguage();
		layout();
		bluetoothScan();
		addKnownDevices();
	}

	/**
	 * Request code used only for the API 31+ BLUETOOTH_CONNECT and BLUETOOTH_SCAN request.
	 */
	private static final int REQUEST_BLUETOOTH = 200;

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		// Back sends the whole task to the background instead of finishing this screen.
		moveTaskToBack(true);
	}

	/**
	 * Layout builder
	 */
	void layout() {
		btnAdd = findViewById(R.id.btnRecognized);
		btnSettings = findViewById(R.id.btnSettings);
		btnUseOtpCode = findViewById(R.id.btnUseOtpCode);
		btnUseOtpCode.setText(TranslationManager.getInstance().getWord("actUseOtpCode"));
		swpRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
		// Sets the refresh spinner's end offset to -30 with no scaling.
		swpRefreshLayout.setProgressViewEndTarget(false, -30);

		lstDevices = findViewById(R.id.lstDevices);
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips between recorded and unrecorded devices and rebuilds the list; the icon
				// shows add while recorded devices are shown and arrow_back otherwise.
				isShowKnowns = !isShowKnowns;
				refreshDevicesList();
				if (isShowKnowns) {
					btnAdd.setImageResource(R.drawable.add);
				} else {
					btnAdd.setImageResource(R.drawable.arrow_back);
				}
			}
		});

		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchSettingsActivity();
			}
		});

		btnUseOtpCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// scanLeDevice(true) is refused while a scan runs, so the current scan is stopped
				// first and a fresh one started 1000 ms later, which also clears the OTP
				// candidates.
				ProgressDialogHelper.showSearchingDialog(ScanActivity.this);
				scanLeDevice(false);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						scanLeDevice(true);
					}
				}, 1000);


				// Fires 6000 ms after the click, so the fresh scan has about 5 seconds; any
				// candidate found by then opens the OTP screen, otherwise a toast is shown.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						ProgressDialogHelper.finishAlertView();
						scanLeDevice(false);
						if (mBleOtpFoundDevices.size() > 0) {
							startOtpUserActivity();
						} else {
							UIUtility.ShowToastMessage(getApplicationContext(), TranslationManager.getInstance().getWord("actFoundedDeviceName"));
						}

					}
				}, 6000);
			}
		});


		lstDevicesAdapter = new DeviceListAdapter();
		lstDevices.setAdapter(lstDevicesAdapter);
		lstDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressLint("MissingPermission")
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UtopicDevice device = lstDevicesAdapter.getItem(position);
				if (device == null) return;

				// A device recorded in the database goes straight to control behind a sending
				// dialog; any other device goes to naming first.
				if (Database.getInstance().isBarrelIDRecorded(device.getMacId())) {
					ProgressDialogHelper.showSendingDialog(ScanActivity.this);
					startControlActivity(device);
				} else {
					startNamingActivity(device);
				}
			}
		});

		swpRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A swipe during a running scan changes nothing; otherwise both lists are wiped,
				// recorded devices re-seeded and a new scan started.
				if (!isScanning) {
					mFoundDevices.clear();
					lstDevicesAdapter.clear(true);
					addKnownDevices();
					scanLeDevice(true);
				}
			}
		});
	}

	void addKnownDevices() {
		ArrayList<HashMap<String, String>> datas = Database.getInstance().getAllUtopics();
		for (int i = 0; i < datas.size(); i++) {
			// Each row's "blu_id" value becomes a device, and each add rebuilds the adapter, so n
			// rows cause n rebuilds.
			addDeviceToList(new UtopicDevice(datas.get(i).get("blu_id")));
		}
	}

	void setLanguage() {
		// The language id stored under "LANGUAGE_ID" selects the translation table used by every
		// later getWord call.
		int languageID = SharedPreferencesControl.getDefaultsI("LANGUAGE_ID", getBaseContext());
		TranslationManager.getInstance().selectLanguage(languageID);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
	                                final Intent data) {
		// Only an accepted enable-Bluetooth prompt starts a scan; a refusal leaves just the seeded
		// devices.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			scanLeDevice(true);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {

			case REQUEST_ENABLE_COARSE_LOCATION:
			case REQUEST_BLUETOOTH:
				// Only the first result is checked. On denial a non-cancelable dialog re-requests,
				// on API 31+ only BLUETOOTH_SCAN and otherwise both location permissions, always
				// under REQUEST_ENABLE_COARSE_LOCATION, so the answer comes back here again.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(TranslationManager.getInstance().getWord("actWarning"));
					builder.setMessage(TranslationManager.getInstance().getWord("actBluetoothLocationPermission"))
							.setCancelable(false)
							.setPositiveButton(TranslationManager.getInstance().getWord("actOk"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String[] permissionsToRequest = {
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.ACCESS_FINE_LOCATION
									};
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
										permissionsToRequest = new String[]{
												Manifest.permission.BLUETOOTH_SCAN,
										};
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										permissionsToRequest = new String[]{
												Manifest.permission.ACCESS_COARSE_LOCATION,
												Manifest.permission.ACCESS_FINE_LOCATION

										};
									}
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(permissionsToRequest, REQUEST_ENABLE_COARSE_LOCATION);
									}
								}
							});


					builder.create().show();
				} else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (!mBluetoothAdapter.isEnabled()) {
						Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
							if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
								return;
							}
						}
						startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
					} else {
						scanLeDevice(true);
					}
				}
				break;
		}
	}

	/**
	 * API 23 to 30: true when coarse location is missing. API 31+: true only when BLUETOOTH_SCAN
	 * and BLUETOOTH_CONNECT are both missing, so with SCAN granted and CONNECT missing it returns
	 * false. Below API 23: always false.
	 */
	boolean isRequestLocationNecessary() {
		/* android 6.0 - android 12 arasında request permission yapıyoruz. */
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(getApplicationContext(),
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Bluetooth scan setup: checks support and permissions, then starts scanning
	 */
	@SuppressLint("MissingPermission")
	@RequiresApi(api = Build.VERSION_CODES.KITKAT)
	void bluetoothScan() {
		mScanHandler = new Handler();
		// The first lookup finishes the activity with a toast when the device has no Bluetooth
		// adapter at all.
		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Toast.makeText(this, "Bluetooth not supported!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		// Devices without the BLE feature get the activity finished as well.
		if (!getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			finish();
		}
		final BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		// The adapter is read again from BluetoothManager and replaces the one from
		// getDefaultAdapter.
		mBluetoothAdapter = bluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			finish();
			return;
		}


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			if (isRequestLocationNecessary()) {
				// When the rationale flag is true no dialog or request is made, so no scan starts
				// from here.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(TranslationManager.getInstance().getWord("actWarning"));
					builder.setMessage(TranslationManager.getInstance().getWord("actBluetoothLocationPermission"))
							.setCancelable(false)
							.setPositiveButton(TranslationManager.getInstance().getWord("actOk"), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String[] permissionsToRequest = {
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.ACCESS_FINE_LOCATION
									};
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
										permissionsToRequest = new String[]{
												Manifest.permission.ACCESS_COARSE_LOCATION,
												Manifest.permission.ACCESS_FINE_LOCATION

										};
									}
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
										requestPermissions(permissionsToRequest, REQUEST_ENABLE_COARSE_LOCATION);
									}
								}
							});


					builder.create().show();
				}
			} else {
				// Permission is already held: an off adapter gets the system enable prompt, whose
				// result reaches onActivityResult; an on adapter scans at once.
				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
							return;
						}
					}
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
				} else {
					scanLeDevice(true);
				}
			}
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (isRequestLocationNecessary()) {
				// The API 31+ permission result arrives under REQUEST_BLUETOOTH and takes
				// the REQUEST_ENABLE_COARSE_LOCATION branch.
				if (!shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) {
					String[] permissionsToRequest = new String[]{
							Manifest.permission.BLUETOOTH_CONNECT,
							Manifest.permission.BLUETOOTH_SCAN
					};
					requestPermissions(permissionsToRequest, REQUEST_BLUETOOTH);
					return;
				}
			}
			// Without BLUETOOTH_CONNECT the method stops here, so on API 31+ the first scan can
			// also start from onRequestPermissionsResult.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				scanLeDevice(true);
			}
		} else {
			// Below API 23 permissions come with installation, so only the enabled state is
			// checked.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			} else {
				scanLeDevice(true);
			}
		}
	}

	@SuppressLint("MissingPermission")
	void startControlActivity(UtopicDevice deviceToConnect) {
		DebugUtility.log("deviceToConnect: " + deviceToConnect.getMacId());
		// Closes the sending dialog from the item click, if it is showing.
		ProgressDialogHelper.finishAlertView();
		// The chosen device is published through this static field before the control screen
		// starts.
		UtopicDevice.SelectedUtopicDevice = deviceToConnect;
		scanLeDevice(false);
		startActivity(new Intent(ScanActivity.this, ControlNavigationActivity.class));
		this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);


		// Clearing isFirstConnection keeps BleDeviceFounded from opening the favourite device
		// again.
		CommunicationManager.isFirstConnection = false;

	}

	@SuppressLint("MissingPermission")
	void startNamingActivity(UtopicDevice deviceToNaming) {
		// Same hand-off as startControlActivity, through the static selection, but to the naming
		// screen.
		UtopicDevice.SelectedUtopicDevice = deviceToNaming;
		scanLeDevice(false);


		CommunicationManager.isFirstConnection = false;
		startActivity(new Intent(ScanActivity.this, DeviceNamingActivity.class));
		this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

	}

	@SuppressLint("MissingPermission")
	void startOtpUserActivity() {
		scanLeDevice(false);

		CommunicationManager.isFirstConnection = false;
		Intent intent = new Intent(ScanActivity.this, OtpUserActivity.class);
		ArrayList<String> otpDeviceMacIds = new ArrayList<>();
		for (int i = 0; i < mBleOtpFoundDevices.size(); i++) {
			UtopicDevice device = mBleOtpFoundDevices.get(i);
			// The MACs keep the strongest-first order of mBleOtpFoundDevices.
			DebugUtility.log(">>>>>>>>> " + String.valueOf(i) + " " + device.getMacId() + " " + device.getRssi());
			otpDeviceMacIds.add(device.getMacId());
		}

		// The OTP screen gets only MAC strings, under the key "mBleOtpFoundDevices".
		intent.putStringArrayListExtra("mBleOtpFoundDevices", otpDeviceMacIds);

		startActivity(intent);
		this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

	}

	//region BLUETOOTH_CALLBACKS
	private void scanLeDevice(final boolean enable) {
		// Starting is refused while Bluetooth is off or a scan is already running, but a stop
		// request always reaches stopScanning, even when nothing is scanning. A start refused
		// while no scan runs clears the refresh spinner a swipe has shown.
		if (!mBluetoothAdapter.isEnabled() || !enable || isScanning) {
			if (!enable) {
				stopScanning();
			} else if (!isScanning) {
				swpRefreshLayout.setRefreshing(false);
			}
			return;
		}

		// Clearing both per-scan lists makes deduplication and OTP candidates reflect only this
		// scan.
		mBleOtpFoundDevices.clear();
		mBleFoundDevices.clear();

		DebugUtility.log("Scanning started");
		swpRefreshLayout.setRefreshing(true);


		mScanRunnable = new Runnable() {
			@Override
			public void run() {
				scanLeDevice(false);
			}
		};
		// Each scan ends itself after 6000 ms through scanLeDevice(false), which reaches
		// stopScanning.
		mScanHandler.postDelayed(mScanRunnable, 6000);

		// The flag is set before the permission check, so if BLUETOOTH_SCAN is missing the flag
		// stays true and swipes are ignored until the timer fires.
		isScanning = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		// Below API 21 the legacy adapter call is used; otherwise LeScanner runs in low-latency
		// mode with one empty filter, which matches every advertisement.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
			settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();
			filters = new ArrayList<>();
			ScanFilter filter = new ScanFilter.Builder().build();
			filters.add(filter);
			// getBluetoothLeScanner returns null while Bluetooth is off; then no scan runs, but
			// isScanning stays true until the timer.
			if (mLEScanner != null) {
				mLEScanner.startScan(filters, settings, mScanCallback);
			}
		}
	}

	public void stopScanning() {
		try {
			// The spinner and flag are reset first so the UI recovers even if the permission check
			// returns early or stopping throws.
			swpRefreshLayout.setRefreshing(false);
			isScanning = false;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
					return;
				}
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
			} else {
				// mLEScanner is still null if no scan has started on API 21+; the resulting
				// exception is caught below.
				mLEScanner.stopScan(mScanCallback);
			}
			DebugUtility.log("Scanning stopped");

			if (mScanRunnable != null && mScanHandler != null) {
				// Removing the pending auto-stop keeps an old timer from cutting a later scan
				// short.
				mScanHandler.removeCallbacks(mScanRunnable);
			}

		} catch (Exception e) {
			DebugUtility.log("Can't stop scan. Unexpected NullPointerException");
		}
	}

	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		@SuppressLint("MissingPermission")
		public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
			// The legacy callback's work is posted to the UI thread because BleDeviceFounded
			// changes views and lists.
			runOnUiThread(new Runnable() {
				@SuppressLint("MissingPermission")
				@Override
				public void run() {
					BleDeviceFounded(device, rssi, scanRecord);
				}
			});
		}
	};

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		@SuppressLint("MissingPermission")
		public void onScanResult(int callbackType, final ScanResult result) {
			System.out.println(result.getDevice().getAddress() + " result getScanRecord: " + Arrays.toString(result.getScanRecord().getBytes()) + " result getScanRecordToString " + result.getScanRecord().toString());
			BluetoothDevice btDevice = result.getDevice();
			// Only the manufacturer-specific data under id 89 is passed on, null when absent,
			// while the legacy path passes the whole raw record.
			byte[] data = result.getScanRecord().getManufacturerSpecificData(89);
			BleDeviceFounded(btDevice, result.getRssi(), data);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			// Batched results are only logged and never reach BleDeviceFounded.
			DebugUtility.log(">> onBatchScanResults");

		}

		@Override
		public void onScanFailed(int errorCode) {
			// A failure is only logged; isScanning stays true until the 6000 ms timer stops it.
			DebugUtility.log(">> SCAN FAILED" + String.valueOf(errorCode));
		}
	};
	//endregion

	@SuppressLint("MissingPermission")
	void BleDeviceFounded(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Without BLUETOOTH_CONNECT on API 31+ the device name cannot be read, so every result
			// is dropped.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}

		DebugUtility.log(">> FOUND A DEVICE = " + device.getName() + ", " + device.getAddress());
		// Only the first sighting of an address per scan counts; later, stronger readings of the
		// same device are ignored.
		if (mBleFoundDevices.contains(device.getAddress())) {
			return;
		}

		// The address is marked before the name check, so non-matching devices are skipped quickly
		// on later sightings.
		mBleFoundDevices.add(device.getAddress());

		if (device != null && device.getName() != null) {
			// Only names containing "UTOPIC" or "UM" go further; unnamed devices stay marked but
			// are never listed.
			if (!(device.getName().contains("UTOPIC") || device.getName().contains("UM"))) {
				return;
			}

			// OTP candidates need a magnitude under 90: -85 joins, -92 does not. o2 - o1 sorts
			// strongest first, so -40 comes before -70.
			if (Math.abs(rssi) < 90) {
				mBleOtpFoundDevices.add(new UtopicDevice(device, rssi));
				Collections.sort(mBleOtpFoundDevices, new Comparator<UtopicDevice>() {
					@Override
					public int compare(UtopicDevice o1, UtopicDevice o2) {
						return o2.getRssi() - o1.getRssi();
					}
				});
			}

			// With DESI_DEBUG_STATE set, devices weaker than -72 stop here, after OTP collection
			// but before listing.
			if (DebugUtility.DESI_DEBUG_STATE) {
				if (Math.abs(rssi) > 72) {
					return;
				}
			}

			if (scanRecord != null) {
				String txtRecord = "";

				for (int i = 0; i < scanRecord.length; i++) {
					// Logging only: bytes 0x01 and 0xFF become "01,FF,".
					txtRecord += String.format("%02X", scanRecord[i]);
					txtRecord += ",";
				}
				DebugUtility.log(device.getAddress() + " data:" + txtRecord);
			}


			UtopicDevice newDevice = new UtopicDevice(device, rssi);
			boolean isNormalSearch = true;

			if (Database.getInstance().isBarrelIDRecorded(newDevice.getMacId())) {
				String defaultBarrelMacID = SharedPreferencesControl.getDefaultS("FAVORITE_DEVICE_MAC_ID", getApplicationContext(), "");
				// A recorded device matching the stored favourite MAC while isFirstConnection is
				// true opens control directly instead of being listed.
				if (defaultBarrelMacID.equals(newDevice.getMacId()) && CommunicationManager.isFirstConnection) {
					startControlActivity(newDevice);
					isNormalSearch = false;
				}
			}


			if (isNormalSearch) {
				// The first 6 entries, seeded ones included, are taken at any strength; after that
				// only magnitudes under 64. With 6 entries, -70 is dropped and -60 added.
				if (mFoundDevices.size() < 6 || Math.abs(rssi) < 64) {
					addDeviceToList(newDevice);
				}
			}
		}

	}

	void addDeviceToList(UtopicDevice newDevice) {
		// Appends to the full list, then rebuilds the visible list.
		mFoundDevices.add(newDevice);
		refreshDevicesList();
	}

	void refreshDevicesList() {
		// The visible list is rebuilt from scratch, querying the database once per entry;
		// duplicate MACs collapse in add, so the later entry, such as a scanned one after its
		// seeded copy, wins.
		lstDevicesAdapter.clear(false);
		for (int i = 0; i < mFoundDevices.size(); i++) {
			if (Database.getInstance().isBarrelIDRecorded(mFoundDevices.get(i).getMacId()) == isShowKnowns) {
				lstDevicesAdapter.add(mFoundDevices.get(i));
			}
		}
		lstDevicesAdapter.Refresh();
	}


	/**
	 * Caches a row's views and the MAC text's original colours so a recycled row can get its
	 * default colour back.
	 */
	private static class ViewHolder {
		TextView txtName;
		TextView txtMacId;
		ImageView imgRssi;
		ColorStateList macIdColors;

	}


	private class DeviceListAdapter extends BaseAdapter {
		/**
		 * The rows currently shown, one per MAC, sorted strongest first by Refresh.
		 */
		private List<UtopicDevice> mDeviceList;
		private LayoutInflater mInflater;

		public DeviceListAdapter() {
			super();
			mInflater = ScanActivity.this.getLayoutInflater();
			mDeviceList = new ArrayList<UtopicDevice>();
		}

		public void add(UtopicDevice device) {

			// An entry with the same MAC is replaced in place rather than appended.
			if (!isContainsAndChange(device))
				mDeviceList.add(device);
		}

		public void Refresh() {
			// Descending RSSI: -45 sorts above -80.
			Collections.sort(mDeviceList, new Comparator<UtopicDevice>() {
				@Override
				public int compare(UtopicDevice o1, UtopicDevice o2) {
					return o2.getRssi() - o1.getRssi();
				}
			});
			notifyDataSetChanged();
		}

		public void clear(boolean refreshView) {
			mDeviceList.clear();
			// refreshDevicesList passes false because Refresh notifies once after refilling.
			if (refreshView) notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDeviceList.size();
		}

		@Override
		public UtopicDevice getItem(int i) {
			return mDeviceList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is just the position.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				view = mInflater.inflate(R.layout.row_device, null);
				viewHolder = new ViewHolder();
				viewHolder.txtName = view.findViewById(R.id.txtName);
				viewHolder.txtMacId = view.findViewById(R.id.txtMacId);
				viewHolder.imgRssi = view.findViewById(R.id.imgRssi);
				viewHolder.macIdColors = viewHolder.txtMacId.getTextColors();
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			UtopicDevice device = mDeviceList.get(i);
			viewHolder.txtName.setText(device.getName());


			// Rows are recycled, so both branches set the colour: known devices show "UTOPIC" in
			// the original colour, others their MAC in middle gray.
			if (device.isKnown()) {
				viewHolder.txtMacId.setTextColor(viewHolder.macIdColors);
				viewHolder.txtMacId.setText("UTOPIC");
			} else {
				viewHolder.txtMacId.setTextColor(getResources().getColor(R.color.colorMiddleGray));
				viewHolder.txtMacId.setText(device.getMacId());
			}
			// Signal icon by magnitude: up to 50 gives 4 bars, 60 gives 3, 70 gives 2, 80 gives 1
			// and 120 gives 0, anything above gives no icon; -65 gives signalpower_2.
			int rssiMagnitude = Math.abs(mDeviceList.get(i).getRssi());
			if (rssiMagnitude <= 50) {
				viewHolder.imgRssi.setImageResource(R.drawable.signalpower_4);
			} else if (rssiMagnitude <= 60) {
				viewHolder.imgRssi.setImageResource(R.drawable.signalpower_3);
			} else if (rssiMagnitude <= 70) {
				viewHolder.imgRssi.setImageResource(R.drawable.signalpower_2);
			} else if (rssiMagnitude <= 80) {
				viewHolder.imgRssi.setImageResource(R.drawable.signalpower_1);
			} else if (rssiMagnitude <= 120) {
				viewHolder.imgRssi.setImageResource(R.drawable.signalpower_0);
			} else {
				viewHolder.imgRssi.setImageDrawable(null);
			}

			return view;
		}

		/**
		 * Replaces only the first entry with a matching MAC and reports whether one was found.
		 */
		public boolean isContainsAndChange(UtopicDevice change) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				if (mDeviceList.get(i).getMacId().equals(change.getMacId())) {
					mDeviceList.set(i, change);
					return true;
				}
			}
			return false;
		}

		public boolean isContains(String macId) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				if (mDeviceList.get(i).getMacId().equals(macId))
					return true;
			}
			return false;
		}


		/**
		 * Lookup by MAC; returns null when no row has it.
		 */
		public UtopicDevice getItem(String macId) {
			for (int i = 0; i < mDeviceList.size(); i++) {
				if (mDeviceList.get(i).getMacId().equals(macId))
					return mDeviceList.get(i);
			}
			return null;
		}
	}


	/**
	 * Another methods
	 */
	private void launchSettingsActivity() {
		// Opens settings with the same slide animation as the other screens.
		startActivity(new Intent(ScanActivity.this, SettingsActivity.class));
		this.overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
	}
}
