/*
 * Runs the settings screen: feedback and auto-connect flags, the Bluetooth mode switch between BLE
 * and classic, head and foot angles for four presets, renaming the connected device, and opening a
 * device search. The App object holds the live values. Each accepted change is written to App and
 * committed to the private preferences file "serta330_config" under a fixed key. onCreateView
 * binds and seeds the views and attaches the editor listeners, onActivityCreated attaches the
 * button and check listeners and captures MainActivity, and onResume reloads every view from App.
 * The mode switch decides which rows are visible and drops the connection of the mode being left.
 */
package com.tallerel.serta330.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.tallerel.serta330.R;
import com.tallerel.serta330.activity.MainActivity;
import com.tallerel.serta330.util.App;
import com.tallerel.serta330.util.CustomToast;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Relies on the fragment lifecycle order onCreateView, onActivityCreated, onResume. Views are
 * bound in the first, and mainActivity plus the button and check listeners in the second. The
 * third reads both, so moving an assignment to a later callback leaves an earlier user with null.
 */
public class SettingsFragment extends Fragment {

    /**
     * Log tag; only the device-name listener logs with it, writing the submitted name at debug
     * level.
     */
    public static final String TAG = SettingsFragment.class.getSimpleName();
    private Button btnSelectDevice;
    private Button btnAngleReset;
    private CheckBox checkFeedbackOn;
    private CheckBox checkAutoConnectOn;
    private ToggleButton toggleBluetoothVersionOn;
    /**
     * Shows the connected device's name; it is editable only in BLE mode, where submitting it
     * passes a new name to MainActivity.
     */
    private EditText connectedDeviceName;
    /**
     * Angle inputs for presets P1 to P4. Heads accept up to 60 and feet up to 45, and each
     * accepted value is mirrored in App and in the preferences under keys p1_head through p4_foot.
     */
    private EditText angleP1Head;
    private EditText angleP1Foot;
    private EditText angleP2Head;
    private EditText angleP2Foot;
    private EditText angleP3Head;
    private EditText angleP3Foot;
    private EditText angleP4Head;
    private EditText angleP4Foot;
    /**
     * Rows shown only while BLE mode is on and hidden with GONE otherwise; onCreateView leaves
     * them as inflated, and onResume and the mode toggle switch all six together.
     */
    private LinearLayout linearLayout7;
    private LinearLayout linearLayout8;
    private LinearLayout linearLayout9;
    private LinearLayout linearLayout10;
    private LinearLayout linearLayout11;
    private LinearLayout linearLayout12;
    /**
     * Application-wide settings store, used to seed the views and written on each accepted change;
     * onResume treats it as the source of truth.
     */
    private App globalVariables;
    /**
     * Host activity, assigned in onActivityCreated. It supplies preferences, toasts, connection
     * state and navigation, so it is still null while onCreateView runs.
     */
    private MainActivity mainActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        btnSelectDevice = view.findViewById(R.id.btn_select_device);
        btnAngleReset = view.findViewById(R.id.btn_angle_reset);
        checkFeedbackOn = view.findViewById(R.id.check_feedback_on);
        checkAutoConnectOn = view.findViewById(R.id.check_auto_connect_on);
        toggleBluetoothVersionOn = view.findViewById(R.id.toggle_bluetooth_version);
        connectedDeviceName = view.findViewById(R.id.connected_device_name);
        angleP1Head = view.findViewById(R.id.p1_head_angle);
        angleP1Foot = view.findViewById(R.id.p1_foot_angle);
        angleP2Head = view.findViewById(R.id.p2_head_angle);
        angleP2Foot = view.findViewById(R.id.p2_foot_angle);
        angleP3Head = view.findViewById(R.id.p3_head_angle);
        angleP3Foot = view.findViewById(R.id.p3_foot_angle);
        angleP4Head = view.findViewById(R.id.p4_head_angle);
        angleP4Foot = view.findViewById(R.id.p4_foot_angle);
        linearLayout7 = view.findViewById(R.id.linearLayout7);
        linearLayout9 = view.findViewById(R.id.linearLayout9);
        linearLayout10 = view.findViewById(R.id.linearLayout10);
        linearLayout11 = view.findViewById(R.id.linearLayout11);
        linearLayout12 = view.findViewById(R.id.linearLayout12);
        linearLayout8 = view.findViewById(R.id.linearLayout8);
        // getActivity() is non-null here because onCreateView only runs while the fragment is
        // attached; its Application is cast to App.
        globalVariables = (App) getActivity().getApplication();

        // The device name can be typed only in BLE mode; in classic mode the field only displays a
        // name.
        if (globalVariables.isBle()) {
            connectedDeviceName.setEnabled(true);
        } else {
            connectedDeviceName.setEnabled(false);
        }
        checkFeedbackOn.setChecked(globalVariables.isFeedBack());
        checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
        toggleBluetoothVersionOn.setChecked(globalVariables.isBle());
        // Without the BLE system feature the mode cannot be changed, so the toggle is disabled
        // while still showing the stored mode.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            toggleBluetoothVersionOn.setEnabled(false);
        }
        // Stays "unknown" if the package lookup fails, so the label then reads "Vunknown"; a
        // version name of 1.2 would show as "V1.2".
        String versionName = "unknown";
        try {
            versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = view.findViewById(R.id.app_version);
        tv.setText("V" + versionName);

        // Each angle field handles IME_ACTION_DONE the same way. Blank input restores the stored
        // value, and an out-of-range value is refused with a toast. Anything else goes to App and
        // is committed to preferences. Returning true on a refusal consumes the action, so the
        // default Done handling does not run and the cursor stays visible.
        angleP1Head.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Trimming first means a field holding only spaces also counts as empty and
                    // gets the stored angle back.
                    if (StringUtils.isEmpty(angleP1Head.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP1Head.setText(String.valueOf(globalVariables.getP1HeadAngle()));
                        return true;
                    }
                    // toInt gives the fallback Integer.MAX_VALUE for any text it cannot parse,
                    // such as "abc", so such entries fail the range check below instead of
                    // throwing.
                    final int p1Head = NumberUtils.toInt(angleP1Head.getText().toString().trim(), Integer.MAX_VALUE);
                    // Head angles accept at most 60. A larger value, such as 75, or one too long
                    // for an int, is refused and the field reverts to the stored angle, e.g. 15
                    // after a reset. Only the upper bound is checked here.
                    if (p1Head > 60) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle, 1000);
                        angleP1Head.setText(String.valueOf(globalVariables.getP1HeadAngle()));
                        return true;
                    }
                    globalVariables.setP1HeadAngle(p1Head);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p1_head", p1Head);
                    // commit writes the preferences file synchronously before the handler returns;
                    // App already holds the new value from the line above.
                    editor.commit();
                }
                // Reached for every action id, not only Done, and after an accepted save.
                // Returning false then lets the framework apply its default handling for the
                // action.
                angleP1Head.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 head field but with the foot limit of 45, the foot refusal message
        // and the key p1_foot.
        angleP1Foot.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP1Foot.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP1Foot.setText(String.valueOf(globalVariables.getP1FootAngle()));
                        return true;
                    }
                    // Unparseable or overlong text becomes Integer.MAX_VALUE and is refused by the
                    // check below.
                    final int p1Foot = NumberUtils.toInt(angleP1Foot.getText().toString().trim(), Integer.MAX_VALUE);
                    // Foot angles stop at 45: 45 is saved, while 46 shows the foot message and the
                    // stored angle returns, e.g. 35 after a reset. As with heads, a negative value
                    // such as -5 passes and is saved.
                    if (p1Foot > 45) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle_foot, 1000);
                        angleP1Foot.setText(String.valueOf(globalVariables.getP1FootAngle()));
                        return true;
                    }
                    globalVariables.setP1FootAngle(p1Foot);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p1_foot", p1Foot);
                    editor.commit();
                }
                angleP1Foot.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 head field, limited to 60 and saved under p2_head.
        angleP2Head.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP2Head.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP2Head.setText(String.valueOf(globalVariables.getP2HeadAngle()));
                        return true;
                    }
                    final int p2Head = NumberUtils.toInt(angleP2Head.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p2Head > 60) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle, 1000);
                        angleP2Head.setText(String.valueOf(globalVariables.getP2HeadAngle()));
                        return true;
                    }
                    globalVariables.setP2HeadAngle(p2Head);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p2_head", p2Head);
                    editor.commit();
                }
                angleP2Head.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 foot field, limited to 45 and saved under p2_foot.
        angleP2Foot.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP2Foot.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP2Foot.setText(String.valueOf(globalVariables.getP2FootAngle()));
                        return true;
                    }
                    final int p2Foot = NumberUtils.toInt(angleP2Foot.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p2Foot > 45) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle_foot, 1000);
                        angleP2Foot.setText(String.valueOf(globalVariables.getP2FootAngle()));
                        return true;
                    }
                    globalVariables.setP2FootAngle(p2Foot);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p2_foot", p2Foot);
                    editor.commit();
                }
                angleP2Foot.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 head field, limited to 60 and saved under p3_head.
        angleP3Head.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP3Head.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP3Head.setText(String.valueOf(globalVariables.getP3HeadAngle()));
                        return true;
                    }
                    final int p3Head = NumberUtils.toInt(angleP3Head.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p3Head > 60) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle, 1000);
                        angleP3Head.setText(String.valueOf(globalVariables.getP3HeadAngle()));
                        return true;
                    }
                    globalVariables.setP3HeadAngle(p3Head);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p3_head", p3Head);
                    editor.commit();
                }
                angleP3Head.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 foot field, limited to 45 and saved under p3_foot.
        angleP3Foot.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP3Foot.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP3Foot.setText(String.valueOf(globalVariables.getP3FootAngle()));
                        return true;
                    }
                    final int p3Foot = NumberUtils.toInt(angleP3Foot.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p3Foot > 45) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle_foot, 1000);
                        angleP3Foot.setText(String.valueOf(globalVariables.getP3FootAngle()));
                        return true;
                    }
                    globalVariables.setP3FootAngle(p3Foot);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p3_foot", p3Foot);
                    editor.commit();
                }
                angleP3Foot.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 head field, limited to 60 and saved under p4_head.
        angleP4Head.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP4Head.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP4Head.setText(String.valueOf(globalVariables.getP4HeadAngle()));
                        return true;
                    }
                    final int p4Head = NumberUtils.toInt(angleP4Head.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p4Head > 60) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle, 1000);
                        angleP4Head.setText(String.valueOf(globalVariables.getP4HeadAngle()));
                        return true;
                    }
                    globalVariables.setP4HeadAngle(p4Head);

                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p4_head", p4Head);
                    editor.commit();
                }
                angleP4Head.setCursorVisible(false);
                return false;
            }
        });
        // Same flow as the P1 foot field, saved under p4_foot; this preset's reset default is 0
        // rather than 35.
        angleP4Foot.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (StringUtils.isEmpty(angleP4Foot.getText().toString().trim())) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_angle_empty, 1000);
                        angleP4Foot.setText(String.valueOf(globalVariables.getP4FootAngle()));
                        return true;
                    }
                    final int p4Foot = NumberUtils.toInt(angleP4Foot.getText().toString().trim(), Integer.MAX_VALUE);
                    if (p4Foot > 45) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_default_angle_foot, 1000);
                        angleP4Foot.setText(String.valueOf(globalVariables.getP4FootAngle()));
                        return true;
                    }
                    globalVariables.setP4FootAngle(p4Foot);
                    SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pres.edit();
                    editor.putInt("p4_foot", p4Foot);
                    editor.commit();
                }
                angleP4Foot.setCursorVisible(false);
                return false;
            }
        });
        // The connection check comes before the blank check. With no connection, any entry, blank
        // or not, is cleared and nothing is sent. With a connection, a non-blank trimmed name is
        // passed on.
        connectedDeviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String newDeviceName = connectedDeviceName.getText().toString().trim();
                    if (!mainActivity.ismConnected()) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_ready_device_name, 1000);
                        connectedDeviceName.setText("");
                        return true;
                    }
                    // Connected but blank: the field falls back to MainActivity's current device
                    // name instead of being cleared.
                    if (StringUtils.isEmpty(newDeviceName)) {
                        CustomToast.showToast(mainActivity.getBaseContext(), R.string.message_device_name_empty, 1000);
                        connectedDeviceName.setText(mainActivity.getmDeviceName());
                        return true;
                    }

                    // The trimmed name goes to MainActivity for sending. The field keeps the typed
                    // text until setDeviceName or the next onResume replaces it.
                    mainActivity.sendDeviceName(newDeviceName);
                    Log.d(TAG, newDeviceName);
                }
                connectedDeviceName.setCursorVisible(false);
                return false;
            }
        });
        return view;
    }

    /**
     * Re-reads every value from App on each resume, so changes made while the fragment was paused
     * show up. The check listeners are already attached. A setChecked that flips a box therefore
     * runs CheckedChangeListener, which writes the value back and, for the mode toggle, may
     * disconnect.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkFeedbackOn.setChecked(globalVariables.isFeedBack());
        checkAutoConnectOn.setChecked(globalVariables.isAutoConnect());
        toggleBluetoothVersionOn.setChecked(globalVariables.isBle());
        if (globalVariables.isBle()) {
            // In BLE mode the name comes from the BLE connection and in classic mode from the
            // classic one. Without a connection of the current kind, the field keeps its existing
            // text.
            if (mainActivity.ismConnected()) {
                connectedDeviceName.setText(mainActivity.getmDeviceName());
            }
            linearLayout7.setVisibility(View.VISIBLE);
            linearLayout8.setVisibility(View.VISIBLE);
            linearLayout9.setVisibility(View.VISIBLE);
            linearLayout10.setVisibility(View.VISIBLE);
            linearLayout11.setVisibility(View.VISIBLE);
            linearLayout12.setVisibility(View.VISIBLE);
        } else {
            if (mainActivity.getBtConnect()) {
                connectedDeviceName.setText(mainActivity.getmBtName());
            }
            linearLayout7.setVisibility(View.GONE);
            linearLayout8.setVisibility(View.GONE);
            linearLayout9.setVisibility(View.GONE);
            linearLayout10.setVisibility(View.GONE);
            linearLayout11.setVisibility(View.GONE);
            linearLayout12.setVisibility(View.GONE);
        }

        // setText here does not fire the editor-action listeners, so these refreshed values are
        // neither validated nor saved again.
        angleP1Head.setText(String.valueOf(globalVariables.getP1HeadAngle()));

        angleP1Foot.setText(String.valueOf(globalVariables.getP1FootAngle()));

        angleP2Head.setText(String.valueOf(globalVariables.getP2HeadAngle()));

        angleP2Foot.setText(String.valueOf(globalVariables.getP2FootAngle()));

        angleP3Head.setText(String.valueOf(globalVariables.getP3HeadAngle()));

        angleP3Foot.setText(String.valueOf(globalVariables.getP3FootAngle()));

        angleP4Head.setText(String.valueOf(globalVariables.getP4HeadAngle()));

        angleP4Foot.setText(String.valueOf(globalVariables.getP4FootAngle()));
    }

    /**
     * Listeners are attached here rather than in onCreateView, and mainActivity is captured last.
     * That is still safe, since no listener can fire before this callback returns on the UI
     * thread.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One ButtonListener and one CheckedChangeListener instance serve all their views,
        // choosing the branch by view id.
        ButtonListener listener = new ButtonListener();
        btnSelectDevice.setOnTouchListener(listener);
        btnAngleReset.setOnTouchListener(listener);
        CheckedChangeListener checkedChangeListener = new CheckedChangeListener();
        checkFeedbackOn.setOnCheckedChangeListener(checkedChangeListener);
        checkAutoConnectOn.setOnCheckedChangeListener(checkedChangeListener);
        toggleBluetoothVersionOn.setOnCheckedChangeListener(checkedChangeListener);
        mainActivity = (MainActivity)getActivity();
    }

    /**
     * Handles touches instead of clicks. Returning true for every event consumes it, so the
     * Button's own touch handling, including pressed-state feedback and click listeners, does not
     * run.
     */
    class ButtonListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            SharedPreferences pres;
            SharedPreferences.Editor editor;
            switch (v.getId()) {
                case R.id.btn_select_device:
                    // Acts only when the finger lifts, so one tap opens a single search screen,
                    // chosen by the current Bluetooth mode.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (globalVariables.isBle()) {
                            mainActivity.goBleSearchActivity();
                        } else {
                            mainActivity.goClassicSearchActivity();
                        }
                    }
                    break;
                // There is no action check here, so the reset runs for each delivered touch event
                // (down, any moves and up), each time writing the same defaults.
                case R.id.btn_angle_reset:
                    // Restore the default head/foot angles of all four presets
                    pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
                    editor = pres.edit();
                    // All heads reset to 15; P1 to P3 feet reset to 35 and the P4 foot to 0. App,
                    // preferences and the fields are all updated so the three stay consistent.
                    globalVariables.setP1HeadAngle(15);
                    globalVariables.setP1FootAngle(35);
                    globalVariables.setP2HeadAngle(15);
                    globalVariables.setP2FootAngle(35);
                    globalVariables.setP3HeadAngle(15);
                    globalVariables.setP3FootAngle(35);
                    globalVariables.setP4HeadAngle(15);
                    globalVariables.setP4FootAngle(0);
                    editor.putInt("p1_head", 15);
                    editor.putInt("p1_foot", 35);
                    editor.putInt("p2_head", 15);
                    editor.putInt("p2_foot", 35);
                    editor.putInt("p3_head", 15);
                    editor.putInt("p3_foot", 35);
                    editor.putInt("p4_head", 15);
                    editor.putInt("p4_foot", 0);
                    editor.commit();
                    // The fields are updated directly because onResume does not run again while
                    // the screen stays visible; setText does not re-trigger the editor listeners.
                    angleP1Head.setText("15");
                    angleP1Foot.setText("35");
                    angleP2Head.setText("15");
                    angleP2Foot.setText("35");
                    angleP3Head.setText("15");
                    angleP3Foot.setText("35");
                    angleP4Head.setText("15");
                    angleP4Foot.setText("0");
                    break;
            }

            return true;
        }
    }

    /**
     * Overwrites the device-name field from outside the fragment. The field is assigned in
     * onCreateView, so a call before the view exists throws a NullPointerException.
     */
    public void setDeviceName(String name) {
        connectedDeviceName.setText(name);
    }

    /**
     * Each change opens one editor and records the new flag in App and in preferences under
     * isFeedBack, isAutoConnect or isBle. The edit is committed once after the switch.
     */
    class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            SharedPreferences pres = mainActivity.getSharedPreferences("serta330_config", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pres.edit();
            switch (buttonView.getId()) {
                case R.id.check_feedback_on:
                    globalVariables.setFeedBack(isChecked);
                    editor.putBoolean("isFeedBack", isChecked);
                    break;
                case R.id.check_auto_connect_on:
                    globalVariables.setAutoConnect(isChecked);
                    editor.putBoolean("isAutoConnect", isChecked);
                    break;
                // The mode toggle also updates the connection, the name field's editability and
                // row visibility, besides storing the flag.
                case R.id.toggle_bluetooth_version:
                    globalVariables.setBle(isChecked);
                    editor.putBoolean("isBle", isChecked);
                    // Switching modes drops the connection of the mode being left and clears the
                    // stale name. Turning BLE off disconnects a BLE link, and turning it on
                    // disconnects a classic link. With no such connection, nothing is disconnected
                    // and the name stays.
                    if (!isChecked && mainActivity.ismConnected()) {
                        mainActivity.disconnectBleBox();
                        connectedDeviceName.setText("");
                    } else if (isChecked && mainActivity.getBtConnect()) {
                        mainActivity.disconnectClassicBt();
                        connectedDeviceName.setText("");
                    }
                    // Editability and the six BLE-only rows follow the new mode, matching what
                    // onCreateView and onResume set for that mode.
                    if (isChecked) {
                        connectedDeviceName.setEnabled(true);
                        linearLayout7.setVisibility(View.VISIBLE);
                        linearLayout8.setVisibility(View.VISIBLE);
                        linearLayout9.setVisibility(View.VISIBLE);
                        linearLayout10.setVisibility(View.VISIBLE);
                        linearLayout11.setVisibility(View.VISIBLE);
                        linearLayout12.setVisibility(View.VISIBLE);
                    } else {
                        connectedDeviceName.setEnabled(false);
                        linearLayout7.setVisibility(View.GONE);
                        linearLayout8.setVisibility(View.GONE);
                        linearLayout9.setVisibility(View.GONE);
                        linearLayout10.setVisibility(View.GONE);
                        linearLayout11.setVisibility(View.GONE);
                        linearLayout12.setVisibility(View.GONE);
                    }
                    break;
            }
            // Runs after the switch for every id, so an id with no case still commits an empty
            // edit.
            editor.commit();
        }
    }
}
