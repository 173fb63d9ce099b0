/*
 * Runs the main screen, a sliding menu beside one content fragment, and the Bluetooth link that
 * sends key codes and head/foot pulse targets and passes status frames back to the fragments. The
 * isBle setting loaded in onCreate picks the link type: BLE uses a bound BluetoothLeService and a
 * broadcast receiver, and classic Bluetooth uses an output thread and an input thread that share
 * one FurniBusProtocol. The build*Package methods build outgoing frames, calcChecksum closes each
 * one, and writeMessage sends them only after both GATT characteristics are found. The
 * viewSelection string in App, set by switchContent, decides which fragment receives incoming
 * status. Lifecycle callbacks connect in onResume when auto-connect is on and tear the link down
 * in onPause (classic only), in onStop when another activity is on top, and in onDestroy.
 */
package com.tallerel.serta330.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.tallerel.serta330.R;
import com.tallerel.serta330.classicbt.BluetoothConnection;
import com.tallerel.serta330.classicbt.BluetoothIO;
import com.tallerel.serta330.classicbt.FurniBusProtocol;
import com.tallerel.serta330.classicbt.InputThread;
import com.tallerel.serta330.classicbt.OutputThread;
import com.tallerel.serta330.fragment.AngleFragment;
import com.tallerel.serta330.fragment.MenuFragment;
import com.tallerel.serta330.fragment.RemoteFragment;
import com.tallerel.serta330.fragment.SettingsFragment;
import com.tallerel.serta330.service.BluetoothLeService;
import com.tallerel.serta330.util.App;
import com.tallerel.serta330.util.Constants;
import com.tallerel.serta330.util.CustomToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class MainActivity extends BaseActivity {

	public static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * The shown content fragment; onSaveInstanceState saves it under "mContent" and onCreate
	 * restores it, so a recreated activity keeps the same screen.
	 */
	private Fragment mContent;
	private TextView topLabel;
	private MenuFragment menuFragment;
	// global variables
	protected App globalVariables;

	// vibrator
	private Vibrator mVibrator;

	/** ble */
	private BluetoothLeService mBluetoothLeService;

	/**
	 * Set by displayGattServices from the ffe9 (send) and ffe4 (read) characteristics and cleared
	 * by the disconnect broadcast; writeMessage sends nothing while either is null.
	 */
	private BluetoothGattCharacteristic sendCharacteristic,
			readCharacteristic;
	private BluetoothAdapter mBluetoothAdapter;

	private String mDeviceName;
	private String mDeviceAddress;

	/**
	 * Set by the GATT connected broadcast and cleared on disconnect and in disconnectBleBox;
	 * autoConnectedBluetooth does not try to reconnect while it is true.
	 */
	private boolean mConnected = false;

	/**
	 * Becomes true only after both characteristics have been found; isInit also checks it.
	 */
	private boolean isInitSuccess = false;

	/**
	 * The key code that runnable sends again every 100 ms while a key is held; setContinueKeyCode
	 * writes it before starting the timer.
	 */
	private long keyCode;

	/** 经典蓝牙 */
	private final Handler handler = new Handler();

	/**
	 * ioTask, btCon, ledTask and their threads are created together in autoConnectedBluetooth and
	 * nulled in disconnectClassicBt; a null ioTask or ledTask makes the next auto-connect build
	 * the whole chain again.
	 */
	protected OutputThread ioTask;

	protected BluetoothConnection btCon;

	protected InputThread ledTask;

	protected Thread ioTaskThread, ledTaskThread;

	/**
	 * Loaded from last_connected_mac and last_connected_name when the classic link is built;
	 * mBtName is reset to empty on disconnect.
	 */
	private String mBtMac, mBtName;

	public MainActivity() {
		super(R.string.app_name);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.top);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// 下面的代码设置自定义ActionBar的背景
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(
						R.drawable.ic_title_bar_tile_bg_control));
		getSupportActionBar().setCustomView(R.layout.actionbar_title_view);
		getSupportActionBar().setDisplayShowCustomEnabled(true);// 去除默认返回，换成自定义返回
		getSupportActionBar().setDisplayShowHomeEnabled(false);// 去除leftIcon
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		topLabel = findViewById(R.id.now_day);
		// set the Above View
		if (savedInstanceState != null)
			mContent = getSupportFragmentManager().getFragment(
					savedInstanceState, "mContent");
		// Uses the remote screen when nothing was restored.
		if (mContent == null)
			mContent = new RemoteFragment();
		setContentView(R.layout.frag);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frag, mContent).commit();

		// set the Behind View
		setBehindContentView(R.layout.menu_frame);
		menuFragment = new MenuFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame, menuFragment).commit();

		// customize the SlidingMenu (no touch above)
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getSlidingMenu().setBackgroundResource(R.drawable.bg_content);

		// init global variables
		globalVariables = (App) getApplication();
		// A missing key takes its default: every head angle is 15, and the foot angles are 35
		// except p4, which is 0.
		SharedPreferences sp = getSharedPreferences("serta330_config",
				MODE_PRIVATE);
		// init memory
		globalVariables.setP1HeadAngle(sp.getInt("p1_head", 15));
		globalVariables.setP1FootAngle(sp.getInt("p1_foot", 35));
		globalVariables.setP2HeadAngle(sp.getInt("p2_head", 15));
		globalVariables.setP2FootAngle(sp.getInt("p2_foot", 35));
		globalVariables.setP3HeadAngle(sp.getInt("p3_head", 15));
		globalVariables.setP3FootAngle(sp.getInt("p3_foot", 35));
		globalVariables.setP4HeadAngle(sp.getInt("p4_head", 15));
		globalVariables.setP4FootAngle(sp.getInt("p4_foot", 0));
		globalVariables.setFeedBack(sp.getBoolean("isFeedBack", false));

		globalVariables.setAutoConnect(sp.getBoolean("isAutoConnect", false));

		globalVariables.setViewSelection("remote");

		// 今天的日期
		SimpleDateFormat f = new SimpleDateFormat("EEEE, MMMM d");
		Date d = new Date();
		topLabel.setText(f.format(d));

		// 默认采用蓝牙ble
		// Android 6.0+ needs location permission to detect BLE devices
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The dialog only explains. The request itself is made when the dialog is dismissed,
			// with request code 1, which onRequestPermissionsResult matches.
			if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("This app needs location access");
				builder.setMessage("Please grant location access so this app can detect dongle.");
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
					}

				});
				builder.show();
			}
		}

		// Without the BLE feature the flag is forced to false and saved. Otherwise the stored
		// choice applies, and it defaults to BLE.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			globalVariables.setBle(false);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isBle", false);
			editor.commit();
		} else {
			globalVariables.setBle(sp.getBoolean("isBle", true));
		}

		if (globalVariables.isBle()) {
			final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			// Checks if Bluetooth is supported on the device.
			if (mBluetoothAdapter == null) {
				CustomToast.showToast(getBaseContext(),
						R.string.error_bluetooth_not_supported, 1000);
				finish();
				return;
			}
			// askOpenBT opens the system enable prompt, and the answer comes back to
			// onActivityResult as request 1.
			if (!mBluetoothAdapter.isEnabled())
				askOpenBT();

			// The registered flag is kept in App, so a later onCreate does not register again
			// until onDestroy resets it.
			if (!globalVariables.isBroadcast()) {
				registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
				globalVariables.setBroadcast(true);
				Log.d(TAG, "注册广播");
			}
		}
		mVibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);

		// Each run sends the current keyCode and posts itself again 100 ms later, so it repeats
		// until stopTimer removes it; setContinueKeyCode posts the first run with no delay.
		runnable = new Runnable() {

			@Override
			public void run() {
				// handler自带方法实现定时器
				sendContinueMessage();
				handler.postDelayed(this, 100);
			}
		};
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Only request code 1, from the location dialog, is handled. A denial shows an explanatory
		// dialog and changes nothing else.
		switch (requestCode) {
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.d(TAG, "coarse location permission granted");
				} else {
					final AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("Functionality limited");
					builder.setMessage("Since location access has not been granted, this app will not be able to discover dongle when in the background.");
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
						}

					});
					builder.show();
				}
				return;
			}
		}
	}
	/**
	 * Handles the service's GATT broadcasts and screen-off. It updates connection state, finds the
	 * characteristics once services are discovered, and decodes 16-byte status frames for the
	 * remote or angle fragment.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.d(TAG, "action = " + action);
			if ("com.tallerel.serta330.service.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;

			} else if ("com.tallerel.serta330.service.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				// Clearing the characteristics and the init flag makes writeMessage drop frames
				// until services are discovered again.
				mConnected = false;
				isInitSuccess = false;
				sendCharacteristic = null;
				readCharacteristic = null;
				CustomToast.showToast(getBaseContext(),
						R.string.device_redisconnected, 1000);
				updateDeviceNameStatus("");

			} else if ("com.tallerel.serta330.service.ACTION_GATT_UNCONNECTED"
					.equals(action)) {
				CustomToast.showToast(getBaseContext(),
						R.string.device_unconnected, 1000);
			} else if ("com.tallerel.serta330.service.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {
				// Look up the read and send characteristics.
				try {
					if (null == mBluetoothLeService) {
						Log.e(TAG, "null == mBluetoothLeService");
					}
					// Any exception during the characteristic lookup is logged instead of being
					// passed on.
					displayGattServices(mBluetoothLeService
							.getSupportedGattServices());
				} catch (Exception e) {
					Log.e(TAG, e.toString());
				}

			} else if ("com.tallerel.serta330.service.ACTION_DATA_AVAILABLE".equals(action)) {
				byte[] data = intent
						.getByteArrayExtra("com.tallerel.serta330.service.EXTRA_DATA");
				// Only a frame of exactly 16 bytes is parsed; a frame of any other length is
				// ignored.
				boolean isSync = checkReturnValue(data);// 16个字节
				if (isSync) {
					// Shift binds tighter than &, so this reads bit 5 of byte 13. For example,
					// 0x23 (binary 00100011) gives 1 and the frame is skipped; bits 0 and 1 of the
					// same byte give the two back-set flags read below.
					int doubleTouchError = data[13] >> 5 & 1; // bit5
					if (1 != doubleTouchError) {
						// Bytes 3 and 4, and bytes 5 and 6, are passed to Constants.getInt in
						// swapped order to give the head and foot pulse counts.
						final byte[] headbuf = new byte[] { data[4], data[3] };
						int headPulse = Constants.getInt(headbuf, false);

						final byte[] footbuf = new byte[] { data[6], data[5] };
						int footPulse = Constants.getInt(footbuf, false);

						int footBackSet = data[13] & 1; // bit0
						int headBackSet = data[13] >> 1 & 1;// bit1
						Log.d(TAG, String.valueOf(headPulse) + "---"
								+ String.valueOf(footPulse));
						// In the remote view only the LED byte 14 is used. Every other selection,
						// including settings, goes to updateAngleStatus, which only reaches an
						// AngleFragment that is attached.
						if (globalVariables.getViewSelection().equals(
								"remote")) {
							updateLedStatus(data[14]);
						} else {
							updateAngleStatus(
									Constants.headAngleAccordingToPulse(headPulse),
									Constants.footAngleAccordingToPulse(footPulse),
									footBackSet, headBackSet);

						}
					}
				}

			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				Log.d(TAG, "屏幕熄灭或者跳转到主页，关闭蓝牙连接");
				// Turning the screen off drops the BLE link; the next onResume reconnects it if
				// auto-connect is on.
				disconnectBleBox();
			}
		}
	};

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If the service cannot initialize, the activity finishes.
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
			Log.d(TAG, "service 绑定成功");

			// Automatically connects to the device upon successful start-up
			// initialization.
			if (StringUtils.isNotEmpty(mDeviceAddress)) {
				// autoConnectedBluetooth sets mDeviceAddress before it binds, so once the
				// asynchronous bind completes, the first connect request for a new binding happens
				// here.
				mBluetoothLeService.connect(mDeviceAddress);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onServiceDisconnected");
			if (null != mBluetoothLeService) {
				mBluetoothLeService = null;
			}
		}
	};

	/**
	 * Lists the same action strings the receiver compares against, plus screen-off so the link can
	 * be dropped.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.tallerel.serta330.service.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.tallerel.serta330.service.ACTION_GATT_UNCONNECTED");
		intentFilter.addAction("com.tallerel.serta330.service.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.tallerel.serta330.service.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.tallerel.serta330.service.ACTION_DATA_AVAILABLE");
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		return intentFilter;
	}

	/**
	 * Only the length is checked; the content of the frame is not validated.
	 */
	public boolean checkReturnValue(byte[] data) {
		// 检测返回同步 16
		return 16 == data.length;
	}

	/**
	 * Reconnects to the last saved device. BLE reads the saved address, binds the service and
	 * registers the receiver; classic builds the connection, IO, protocol and both threads.
	 * Nothing happens if BLE is already connected or the classic tasks already exist.
	 */
	public void autoConnectedBluetooth() {
		if (globalVariables.isBle()) {
			if (null == mBluetoothAdapter) {
				final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
				mBluetoothAdapter = bluetoothManager.getAdapter();
			}
			if (mBluetoothAdapter == null) {
				CustomToast.showToast(getBaseContext(),
						R.string.error_bluetooth_not_supported, 1000);
				finish();
			} else if (!mBluetoothAdapter.isEnabled()) {
				CustomToast.showToast(getBaseContext(),
						R.string.bluetooth_disable, 1000);
			} else if (!mConnected) {
				SharedPreferences sp = getSharedPreferences("serta330_config",
						MODE_PRIVATE);
				// 连接上次的device
				mDeviceAddress = sp.getString("last_connected_address", "");
				mDeviceName = sp.getString("last_connected_device", "");
				Log.d(TAG, "mDeviceAddress:" + mDeviceAddress);
				Log.d(TAG, "mDeviceName:" + mDeviceName);

				Intent gattServiceIntent = new Intent(MainActivity.this,
						BluetoothLeService.class);
				// The bind result is only logged.
				boolean bll = bindService(gattServiceIntent, mServiceConnection,
						Context.BIND_AUTO_CREATE);
				if (bll) {
					Log.d(TAG, "---------------");
				} else {
					Log.d(TAG, "===============");
				}
				registerReceiver(mGattUpdateReceiver,
						makeGattUpdateIntentFilter());
				// Connects right away only if the service is still bound from an earlier call;
				// otherwise onServiceConnected makes the request.
				if (null != mBluetoothLeService
						&& StringUtils.isNotEmpty(mDeviceAddress)) {
					final boolean result = mBluetoothLeService
							.connect(mDeviceAddress);
					Log.d(TAG, "Connect request result=" + result);
				}
			}
		} else {
			if (ioTask == null || ledTask == null) {
				SharedPreferences sp = getSharedPreferences("serta330_config",
						MODE_PRIVATE);
				mBtMac = sp.getString("last_connected_mac", "");
				mBtName = sp.getString("last_connected_name", "");

				Log.d(TAG, "mBtMac:" + mBtMac);
				Log.d(TAG, "mBtName:" + mBtName);

				// An empty saved address means no device has been paired, so no threads are
				// started.
				if (!StringUtils.isEmpty(mBtMac)) {
					// Connect to device
					btCon = new BluetoothConnection(MainActivity.this);
					btCon.setPeer(mBtMac);

					// Both threads share one FurniBusProtocol over the same BluetoothIO:
					// OutputThread writes keys and InputThread reads replies and reports them to
					// this activity.
					BluetoothIO btIO = new BluetoothIO(btCon);
					FurniBusProtocol fbProtocol = new FurniBusProtocol(btIO);

					ioTask = new OutputThread(btIO, fbProtocol);
					ioTaskThread = new Thread(ioTask, "OutputThread - ioTask");

					ledTask = new InputThread(fbProtocol, MainActivity.this);
					ledTaskThread = new Thread(ledTask,
							"InputThread - ledTask");
					ioTaskThread.start();
					ledTaskThread.start();
				}
			}
		}
	}

	/**
	 * Disconnects the GATT link if it is connected, then unbinds and drops the service reference.
	 * An exception is logged rather than thrown, because this runs from the screen-off broadcast
	 * and from onStop.
	 */
	public void disconnectBleBox() {
		try {
			if (mConnected && null != mBluetoothLeService) {
				mBluetoothLeService.disconnect();
				mConnected = false;
			}

			if (null != mBluetoothLeService) {
				Log.d(TAG, "解除" + mBluetoothLeService.toString());
				unbindService(mServiceConnection);
				if (null != mBluetoothLeService) {
					mBluetoothLeService = null;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Walks every characteristic of every service. It enables notifications on ffe4 so status
	 * frames arrive as data broadcasts, and keeps ffe9 for writing. The link counts as ready only
	 * once both have been found, and then a toast appears and the settings screen shows the device
	 * name.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices) {
		if (gattServices == null)
			return;

		// Loops through available GATT Services.
		for (BluetoothGattService gattService : gattServices) {
			// Loops through available Characteristics.
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService
					.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				String uuid = gattCharacteristic.getUuid().toString();

				if ("0000ffe4-0000-1000-8000-00805f9b34fb".equals(uuid)) {// ffe4
					readCharacteristic = gattCharacteristic;
					mBluetoothLeService.getmBluetoothGatt()
							.setCharacteristicNotification(readCharacteristic,
									true);

				} else if ("0000ffe9-0000-1000-8000-00805f9b34fb"
						.equals(uuid)) {// ffe9
					sendCharacteristic = gattCharacteristic;
				}

			}
		}
		if (readCharacteristic != null && sendCharacteristic != null) {
			isInitSuccess = true;
			CustomToast.showToast(getBaseContext(),
					R.string.device_connected_successfully, 1000);
			updateDeviceNameStatus(mDeviceName);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		getSupportFragmentManager().putFragment(outState, "mContent", mContent);
	}

	/**
	 * Sets viewSelection to match the fragment type, which controls where incoming status goes and
	 * how back and toasts behave. A fragment of any other type keeps the previous selection.
	 */
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		if (fragment instanceof RemoteFragment) {
			globalVariables.setViewSelection("remote");
		} else if (fragment instanceof SettingsFragment) {
			globalVariables.setViewSelection("settings");
		} else if (fragment instanceof AngleFragment) {
			globalVariables.setViewSelection("angle");
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.frag, fragment).commit();
		// Closes the sliding menu so the new content is visible.
		getSlidingMenu().showContent();
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// For BLE, unbinds, unregisters the receiver and resets the App flag so the next onCreate
		// registers it again. For classic, stops both threads.
		if (globalVariables.isBle()) {
			try {
				if (null != mBluetoothLeService) {
					Log.d(TAG, "解除" + mBluetoothLeService.toString());
					unbindService(mServiceConnection);
					if (null != mBluetoothLeService) {
						mBluetoothLeService = null;
					}

				}
				unregisterReceiver(mGattUpdateReceiver);
				globalVariables.setBroadcast(false);
			} catch (Exception e) {
				Log.e(TAG, "注销广播");
			}

		} else {
			disconnectClassicBt();
		}

	}

	/**
	 * Stops both threads and nulls them so autoConnectedBluetooth can build a fresh chain. It also
	 * clears the peer on the connection and empties mBtName.
	 */
	public void disconnectClassicBt() {
		if (ioTask != null) {
			ioTask.stopThread();
			ioTask = null;
		}
		if (ledTask != null) {
			ledTask.stopThread();
			ledTask = null;
		}
		if (btCon != null) {
			btCon.setPeer(null);
		}
		mBtName = "";
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Runs on every return to the foreground, so a link torn down in onPause or onStop is
		// restored when auto-connect is on.
		Log.d(TAG, "onResume");
		// 选择自动连接，连接最后成功连接的bluetooth
		if (globalVariables.isAutoConnect()) {
			autoConnectedBluetooth();
		}

	}

	@Override
	public void onPause() {

		super.onPause();
		Log.d(TAG, "onPause");
		// The classic link is dropped on every pause; the BLE link stays up here.
		if (!globalVariables.isBle()) {
			disconnectClassicBt();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Disconnects only when Constants.isTopActivity reports that this activity is no longer on
		// top.
		if (!Constants.isTopActivity(getApplicationContext(),
				"com.tallerel.serta330.activity.MainActivity")) {
			if (globalVariables.isBle()) {
				disconnectBleBox();
			} else {
				disconnectClassicBt();
			}
		}
	}

	/**
	 * Builds an 8-byte frame: three fixed bytes, then each pulse count as two bytes low byte
	 * first, then the checksum. For example, headPulses 300 (0x012C) fills bytes 3 and 4 with 0x2C
	 * and 0x01; higher bits are dropped.
	 */
	public byte[] buildPulsePackage(long headPulses, long footPulses) {
		byte[] message = new byte[8];

		message[0] = (byte) 0xE5;
		message[1] = (byte) 0xFE;
		message[2] = (byte) 0x17;
		message[3] = (byte) headPulses;
		message[4] = (byte) (headPulses >>> 8);
		message[5] = (byte) footPulses;
		message[6] = (byte) (footPulses >>> 8);
		message[7] = (byte) calcChecksum(message);

		return message;
	}

	/**
	 * Same layout as the pulse frame with a different third byte, and the key code in bytes 3 to 6
	 * low byte first; a key code of 1 gives 01 00 00 00.
	 */
	public static byte[] buildBluetoothPackage(long keycode) {
		byte[] message = new byte[8];
		message[0] = (byte) 0xE5;
		message[1] = (byte) 0xFE;
		message[2] = (byte) 0x16;
		message[3] = (byte) keycode;
		message[4] = (byte) (keycode >>> 8);
		message[5] = (byte) (keycode >>> 16);
		message[6] = (byte) (keycode >>> 24);
		message[7] = (byte) calcChecksum(message);

		return message;
	}

	/**
	 * Builds an 18-byte frame: two fixed bytes, one name byte per character starting at index 2,
	 * zeros up to index 16, and the checksum at index 17. For example, "Bed" fills indices 2 to 4.
	 */
	public byte[] buildDeviceNamePackage(String deviceName) {
		byte[] message = new byte[18];
		byte[] strbyte = deviceName.getBytes();
		message[0] = (byte) 0xef;
		message[1] = (byte) 0x02;

		for (int i = 2; i < deviceName.length() + 2; i++) {
			message[i] = strbyte[i - 2];
		}
		message[17] = (byte) calcChecksum(message);
		return message;
	}

	public void sendDeviceName(String deviceName) {
		writeMessage(buildDeviceNamePackage(deviceName));
	}

	/**
	 * Adds up every byte except the last as a signed value and returns the bitwise complement;
	 * callers keep the low byte. For the key frame E5 FE 16 01 00 00 00, the sum is -27 - 2 + 22 +
	 * 1 = -6 and the complement is 5, so the checksum byte is 0x05.
	 */
	public static int calcChecksum(byte[] package_p) {
		int checksum = 0;

		for (int i = 0; i < package_p.length - 1; i++) {
			checksum += package_p[i];
		}

		return ~checksum;
	}

	/**
	 * Drops the frame without notice unless both characteristics and the service are present. It
	 * logs the bytes as signed decimals separated by "|" and then writes them to ffe9.
	 */
	private void writeMessage(byte[] message) {

		if (sendCharacteristic != null && readCharacteristic != null
				&& null != mBluetoothLeService) {
			StringBuilder stringBuilder = new StringBuilder();
			for (byte byteChar : message)
				stringBuilder.append(byteChar).append("|");
			Log.w(TAG, stringBuilder.toString());
			sendCharacteristic.setValue(message);
			mBluetoothLeService.writeCharacteristic(sendCharacteristic);
		}

	}

	public void sendPulse(long headPulse, long footPulse) {
		writeMessage(buildPulsePackage(headPulse, footPulse));
	}

	/**
	 * Sends the keyCode field, not a parameter, so it always sends the most recent
	 * setContinueKeyCode value.
	 */
	private void sendContinueMessage() {
		writeMessage(buildBluetoothPackage(keyCode));
	}

	public void sendSingleMessage(long keyCode) {
		writeMessage(buildBluetoothPackage(keyCode));
	}

	// 长按
	public void setContinueKeyCode(long keyCode) {
		// Called when a key is held. BLE starts the 100 ms repeat timer; classic queues the key in
		// the output thread.
		this.keyCode = keyCode;
		// 蓝牙ble
		if (globalVariables.isBle()) {
			handler.postDelayed(runnable, 0);

		} else {
			// 经典蓝牙
			ioTask.addKey((int) keyCode);
			// The key is queued first and then the output Thread is interrupted.
			ioTaskThread.interrupt();
		}
	}

	// 停止按钮时
	public void buttonUp() {
		// 蓝牙ble
		if (globalVariables.isBle()) {
			// Stops the repeat first so no further key frames follow, then sends key code 0 once
			// if connected.
			stopTimer();
			if (ismConnected()) {
				sendSingleMessage(0x000000);
			}
		} else {
			// Classic sets the output thread's key buffer to 0 and then interrupts it, in the same
			// order as setContinueKeyCode.
			ioTask.changeKeybuffer(0);
			ioTaskThread.interrupt();
		}
	}

	private Runnable runnable;

	/**
	 * Removes every pending run of runnable from the handler.
	 */
	public void stopTimer() {
		handler.removeCallbacks(runnable);
	}

	// 震动
	public void vibrate() {
		// Vibrates for 500 ms.
		mVibrator.vibrate(500);
	}

	public void goBleSearchActivity() {
		Intent searchIntent = new Intent(MainActivity.this,
				BluetoothSearchActivity.class);
		// Request code 0; onActivityResult dispatches the answer by its result code.
		startActivityForResult(searchIntent, 0);
	}

	public void goClassicSearchActivity() {
		Intent searchIntent = new Intent(MainActivity.this,
				BluetoothSearchActivityBaseClass.class);
		// Request code 2; onActivityResult also dispatches this answer by its result code.
		startActivityForResult(searchIntent, 2);
	}

	/**
	 * Returns true only when both characteristics are set and initialization succeeded; in every
	 * other case it asks the service to disconnect before returning false.
	 */
	public boolean isInit() {
		if (sendCharacteristic != null && readCharacteristic != null
				&& isInitSuccess) {
			return true;
		} else {
			mBluetoothLeService.disconnect();
			return false;
		}
	}

	public void goToFragment(int position) {
		// Reuses the menu's click handler with no list or view, so this selects the menu entry at
		// that position.
		menuFragment.onListItemClick(null, null, position, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request 1 asks to turn Bluetooth on; the search screens answer with result 11 or 12
		switch (requestCode == 1 ? requestCode : resultCode) {
		// Reached for request 1, the enable prompt. RESULT_CANCELED shows a toast, and RESULT_OK
		// reconnects when auto-connect is on.
		case 1:
			if (resultCode == RESULT_CANCELED) {
				// Bluetooth is not enabled :-/
				CustomToast.showToast(getBaseContext(),
						R.string.bluetooth_disable, 1000);
				break;
			}
			if (resultCode == RESULT_OK) {
				Log.d(TAG, "打开蓝牙");
				if (globalVariables.isAutoConnect()) {
					autoConnectedBluetooth();
				}
			}
			break;
		// Results 11 and 12 are handled the same way: return to menu entry 0 and reconnect to the
		// device just chosen and saved.
		case 11: {
			goToFragment(0);
			autoConnectedBluetooth();
		}
			break;
		case 12: {
			goToFragment(0);
			autoConnectedBluetooth();
		}
			break;
		}
	}

	public void askOpenBT() {
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, 1);
	}

	/**
	 * Shows the toast only while the remote or angle view is selected. runOnUiThread lets callers
	 * on other threads use it.
	 */
	public void showRemoteMessage(final int messageId) {
		if (globalVariables.getViewSelection().equals("remote")
				|| globalVariables.getViewSelection().equals(
						"angle")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					CustomToast.showToast(getBaseContext(), messageId,
							2000);
				}
			});

		}

	}

	// setting-name
	public void updateDeviceNameStatus(final String deviceName) {
		// Only the settings screen shows the device name, so the call does nothing in other views.
		if (globalVariables.getViewSelection().equals("settings")) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					List<Fragment> list = getSupportFragmentManager()
							.getFragments();
					for (Fragment f : list) {
						if (f instanceof SettingsFragment) {
							((SettingsFragment) f).setDeviceName(deviceName);
						}
					}
				}
			});

		}
	}

	// remote
	public void updateLedStatus(final byte ledStatus) {
		// Always posted to the UI thread; it reaches every attached RemoteFragment.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				List<Fragment> list = getSupportFragmentManager().getFragments();
				for (Fragment f : list) {
					if (f instanceof RemoteFragment) {
						((RemoteFragment) f).updateTimerStatus(ledStatus);
					}
				}
			}
		});
	}

	/**
	 * Posted to the UI thread; it does nothing unless an AngleFragment is attached.
	 */
	public void updateAngleStatus(final int headAngle, final int footAngle,
			final int footBackSet, final int headBackSet) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				List<Fragment> list = getSupportFragmentManager().getFragments();
				for (Fragment f : list) {
					if (f instanceof AngleFragment) {
						((AngleFragment) f).updateAngleStatus(headAngle, footAngle,
								footBackSet, headBackSet);
					}
				}
			}
		});
	}

	public boolean ismConnected() {
		return mConnected;
	}

	public String getmDeviceName() {
		return mDeviceName;
	}

	public BluetoothLeService getmBluetoothLeService() {
		return mBluetoothLeService;
	}

	public String getmBtName() {
		return mBtName;
	}

	/**
	 * Returns true only when a classic connection exists and has a socket.
	 */
	public Boolean getBtConnect() {
		return !(btCon == null || btCon.getSocket() == null);
	}

	// Single click Back
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back on the settings screen returns to menu entry 0 and consumes the key. Otherwise the
		// task moves to the background and the event still goes on to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (globalVariables.getViewSelection().equals("settings")) {
				goToFragment(0);
				return true;
			}
			moveTaskToBack(true); // true :also apply to 'activities'
		}
		return super.onKeyDown(keyCode, event);
	}

	// End Single Click

}
