/*
 * Checks the Settings page: switches are saved when clicked, a preset angle is saved when its
 * field gets the Done action, and a rename frame is sent to a connected bed. enter() types text
 * and fires Done, which is the action for both presets and the device name. Results are read from
 * SharedPreferences, the App object and the fields.
 */
package com.tallerel.serta330.activity;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.tallerel.serta330.R;
import com.tallerel.serta330.util.App;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The Settings page: presets, switches and the device name. */
public class SettingsTest extends BedTest {

	void enter(int id, String text) {
		EditText field = view(id);
		field.setText(text);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
	}

	void openSettings() {
		start();
		page(1);
	}

	@Test
	public void switchesAreSavedAtOnceAndTheVersionShows() throws Exception {
		openSettings();
		// The three clicks turn feedback and auto-connect on and switch to classic. Prefs and App
		// are read right after, with nothing else in between.
		view(R.id.check_feedback_on).performClick();
		view(R.id.check_auto_connect_on).performClick();
		view(R.id.toggle_bluetooth_version).performClick();
		assertTrue(prefs().getBoolean("isFeedBack", false));
		assertTrue(prefs().getBoolean("isAutoConnect", false));
		assertFalse(prefs().getBoolean("isBle", true));
		assertFalse(((App) activity.getApplication()).isBle());
		// In classic mode two layout blocks are hidden and the device name field is disabled.
		assertEquals(View.GONE, view(R.id.linearLayout7).getVisibility());
		assertEquals(View.GONE, view(R.id.linearLayout12).getVisibility());
		assertFalse(view(R.id.connected_device_name).isEnabled());
		assertEquals("V" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName,
				text(R.id.app_version));
	}

	@Test
	public void presetsAreSavedOnDoneAndBackAfterARestart() {
		openSettings();
		enter(R.id.p1_head_angle, "40");
		// Spaces around a value are trimmed, so " 45 " is stored and shown as 45.
		enter(R.id.p4_foot_angle, " 45 ");
		// Destroying the activity and starting it anew shows that the presets come back from
		// prefs.
		controller.pause().stop().destroy();
		openSettings();
		assertEquals("40", text(R.id.p1_head_angle));
		assertEquals("45", text(R.id.p4_foot_angle));
		assertEquals(40, prefs().getInt("p1_head", 0));
	}

	@Test
	public void wrongPresetsShowTheirToastAndTheStoredValue() {
		openSettings();
		// Each rejected entry shows its toast and puts the saved value back in the field: blank
		// for p2 head, 75 above the head range, 46 above the foot range. The eleven-digit number,
		// too big for an int, gets the head range toast too, and p3_head keeps 15.
		enter(R.id.p2_head_angle, " ");
		assertEquals(string(R.string.message_angle_empty), toast());
		assertEquals("15", text(R.id.p2_head_angle));
		enter(R.id.p3_head_angle, "75");
		assertEquals(string(R.string.message_default_angle), toast());
		assertEquals("15", text(R.id.p3_head_angle));
		enter(R.id.p1_foot_angle, "46");
		assertEquals(string(R.string.message_default_angle_foot), toast());
		assertEquals("35", text(R.id.p1_foot_angle));
		enter(R.id.p4_head_angle, "99999999999");
		assertEquals(string(R.string.message_default_angle), toast());
		assertEquals("15", text(R.id.p4_head_angle));
		assertEquals(15, prefs().getInt("p3_head", 15));
	}

	@Test
	public void resetRestoresTheDefaults() {
		prefs().edit().putInt("p1_head", 40).putInt("p4_foot", 30).commit();
		openSettings();
		press(R.id.btn_angle_reset);
		// Reset writes the defaults, 15 for p1 head, 0 for p4 foot and 35 for p3 foot, to prefs,
		// the fields and App.
		assertEquals(15, prefs().getInt("p1_head", 0));
		assertEquals(0, prefs().getInt("p4_foot", -1));
		assertEquals(35, prefs().getInt("p3_foot", 0));
		assertEquals("0", text(R.id.p4_foot_angle));
		assertEquals(15, ((App) activity.getApplication()).getP1HeadAngle());
	}

	@Test
	public void renameWritesTheNameFrameWhenConnected() {
		start();
		connectBle();
		page(1);
		enter(R.id.connected_device_name, " Bed 2 ");
		// The trimmed name's five bytes follow 0xEF 0x02 and are padded with ten zeros, so the
		// name takes fifteen bytes in all.
		assertArrayEquals(frame(0xEF, 0x02, 'B', 'e', 'd', ' ', '2', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), written());
	}

	@Test
	public void renameNeedsTheLinkAndAName() {
		openSettings();
		enter(R.id.connected_device_name, "Bed 2");
		// Without a link the rename is refused and the field cleared. With a link, an empty name
		// is refused and the bed's name is put back.
		assertEquals(string(R.string.message_ready_device_name), toast());
		assertEquals("", text(R.id.connected_device_name));
		connectBle();
		page(1);
		enter(R.id.connected_device_name, "");
		assertEquals(string(R.string.message_device_name_empty), toast());
		assertEquals("Bed", text(R.id.connected_device_name));
	}
}
