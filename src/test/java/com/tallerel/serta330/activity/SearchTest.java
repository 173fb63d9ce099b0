/*
 * Checks the two device search screens opened from Settings' Select device. search() catches the
 * started intent, checks which screen it names and builds that screen from it. The tests then feed
 * found devices, click one and hand the screen's result code back to the main activity. The BLE
 * screen answers with 11 and the classic one with 12, and the main activity then connects the
 * chosen bed.
 */
package com.tallerel.serta330.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.tallerel.serta330.R;
import com.tallerel.serta330.fragment.RemoteFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the bed in the search screens. */
public class SearchTest extends BedTest {

	BluetoothDevice other;
	ShadowActivity.IntentForResult request;

	/** Opens the search screen from Settings' Select device. */
	<T extends Activity> T search(Class<T> screen) {
		start();
		page(1);
		release(R.id.btn_select_device);
		request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(screen.getName(), request.intent.getComponent().getClassName());
		other = adapter.getRemoteDevice("00:11:22:33:44:66");
		return Robolectric.buildActivity(screen, request.intent).setup().get();
	}

	@Test
	public void bleSearchListsEachDeviceOnceAndConnectsToThePickedOne() {
		BluetoothSearchActivity screen = search(BluetoothSearchActivity.class);
		// The other device is reported twice, so a two-row list shows that a repeated device is
		// listed once.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -60, new byte[0]);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(bed, -50, new byte[0]);
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(other, -60, new byte[0]);
		idle();
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the bed, found second; picking it stops the scan, stores its address and name
		// and finishes with 11.
		shadowOf(list).performItemClick(1);
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		assertEquals(ADDRESS, prefs().getString("last_connected_address", ""));
		assertEquals("Bed", prefs().getString("last_connected_device", ""));
		assertEquals(11, shadowOf(screen).getResultCode());
		assertTrue(screen.isFinishing());
		// Handing result 11 back returns to Remote and opens a GATT connection.
		shadowOf(activity).receiveResult(request.intent, 11, null);
		idle();
		assertTrue(page() instanceof RemoteFragment);
		assertNotNull(gatt);
	}

	@Test
	public void classicSearchListsPairedAndFoundDevicesAndConnectsOffTheUiThread() throws Exception {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// The paired device plus the bed, broadcast twice as found, give two rows.
		shadowOf(adapter).setBondedDevices(Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:66")));
		BluetoothSearchActivityBaseClass screen = search(BluetoothSearchActivityBaseClass.class);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, bed);
		app.sendBroadcast(found);
		app.sendBroadcast(found);
		idle();
		ListView list = screen.getListView();
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(1);
		assertFalse(adapter.isDiscovering());
		assertEquals(ADDRESS, prefs().getString("last_connected_mac", ""));
		assertEquals("Bed", prefs().getString("last_connected_name", ""));
		assertEquals(12, shadowOf(screen).getResultCode());
		// Blocking the RFCOMM connect keeps the link pending. getBtConnect staying false while the
		// result is handled shows the connect runs away from the UI thread.
		shadowOf(bed.createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		shadowOf(activity).receiveResult(request.intent, 12, null);
		idle();
		assertFalse(activity.getBtConnect());
		shadowOf(bed.createRfcommSocketToServiceRecord(UUID.randomUUID())).unblockConnect();
		// After unblocking, settle is polled up to 100 times until the background connect reports
		// success.
		for (int i = 0; i < 100 && !activity.getBtConnect(); i++) {
			settle();
		}
		assertTrue(activity.getBtConnect());
		page(1);
		assertEquals("Bed", text(R.id.connected_device_name));
	}
}
