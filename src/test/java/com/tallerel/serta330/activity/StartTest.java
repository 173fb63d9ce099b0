/*
 * Checks what the main activity does as it starts: the first page and the date, settings loaded
 * into App, the location permission request, asking to turn Bluetooth on, and the fallbacks when
 * the phone lacks Bluetooth or BLE. Each test sets up the shadow platform or prefs first and then
 * calls start().
 */
package com.tallerel.serta330.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tallerel.serta330.R;
import com.tallerel.serta330.fragment.RemoteFragment;
import com.tallerel.serta330.util.App;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start. */
public class StartTest extends BedTest {

	@Test
	public void startShowsRemoteAndTodayAndLoadsTheSettings() {
		prefs().edit().putInt("p2_head", 40).putBoolean("isFeedBack", true).commit();
		start();
		assertTrue(page() instanceof RemoteFragment);
		// The date follows the default locale, so the expected text is built with the same pattern
		// at run time instead of being fixed.
		assertEquals(new SimpleDateFormat("EEEE, MMMM d").format(new Date()), text(R.id.now_day));
		App settings = (App) activity.getApplication();
		assertEquals(40, settings.getP2HeadAngle());
		// These keys were not put in prefs, so App holds defaults: 35 for p1 foot, 0 for p4 foot,
		// BLE on and the remote view.
		assertEquals(35, settings.getP1FootAngle());
		assertEquals(0, settings.getP4FootAngle());
		assertTrue(settings.isFeedBack());
		assertTrue(settings.isBle());
		assertEquals("remote", settings.getViewSelection());
	}

	@Test
	public void withoutLocationAccessItAsksAndWarnsWhenRefused() {
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		start();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This app needs location access", shadowOf(ask).getTitle());
		// Dismissing the explanation dialog leads to the coarse location request.
		ask.dismiss();
		idle();
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
				shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// A refusal passed with request code 1 brings up the Functionality limited dialog.
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
				new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Functionality limited", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void bluetoothOffInBleModeIsAskedToBeTurnedOn() {
		shadowOf(adapter).setEnabled(false);
		prefs().edit().putBoolean("isAutoConnect", true).putString("last_connected_address", ADDRESS).commit();
		start();
		// With Bluetooth off in BLE mode, the activity asks for it to be enabled.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		// Clearing toasts here lets toast() read the one shown for the cancelled request.
		ShadowToast.reset();
		shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertEquals(string(R.string.bluetooth_disable), toast());
		shadowOf(adapter).setEnabled(true);
		// Once the request returns OK with the adapter on, auto-connect opens a GATT connection.
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		idle();
		assertNotNull(gatt);
	}

	@Test
	public void withoutAdapterItShowsTheErrorAndFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		assertEquals(string(R.string.error_bluetooth_not_supported), toast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutBleThePhoneRunsClassic() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		prefs().edit().putBoolean("isBle", true).commit();
		start();
		assertFalse(((App) activity.getApplication()).isBle());
		// Without BLE, the activity switches App to classic and writes isBle false back over the
		// stored true.
		assertFalse(prefs().getBoolean("isBle", true));
	}
}
