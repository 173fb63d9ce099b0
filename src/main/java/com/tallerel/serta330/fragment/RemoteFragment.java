/*
 * Turns touches on a remote-control screen into numeric key codes sent through the hosting
 * MainActivity, and turns a horizontal fling into a page change. onCreateView binds the views and
 * the App object, then onActivityCreated attaches one shared ButtonListener to all 21 buttons and
 * a GestureDetector to the root layout, so it relies on running second. For each key event the
 * listener first checks the link state held by App and MainActivity. It then either starts a
 * repeating key code on press and stops it on release, or, for some keys in BLE mode, sends one
 * code on release. updateTimerStatus swaps the timer icon from a status byte.
 */
package com.tallerel.serta330.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tallerel.serta330.R;
import com.tallerel.serta330.activity.MainActivity;
import com.tallerel.serta330.util.App;

public class RemoteFragment extends Fragment {

    /**
     * Log tag for every Log call here, taken from the class's simple name.
     */
    public static final String TAG = RemoteFragment.class.getSimpleName();
    /**
     * All Button fields stay null until onCreateView binds them, and every one except btnMenu maps
     * to a key code in ButtonListener.
     */
    private Button btnTimer;
    private Button btnMasHeadAdd, btnMasFootAdd;
    private Button btnHeadUp, btnHeadDown, btnFootUp, btnFootDown;
    private Button btnTiltUp, btnTiltDown, btnLumbarUp, btnLumbarDown;

    private Button btnZg, btnM4, btnLounge, btnTv, btnFlat, btnReset, btnMenu, btnLevel;

    private Button btnMasHeadMin, btnMasFootMin;
    private ImageView ivTimer;

    /**
     * Supplies the mode flags isBle, isFeedBack and isAutoConnect that every key event reads;
     * assigned in onCreateView.
     */
    App globalVariables;
    /**
     * Assigned in onActivityCreated rather than onCreateView, so doResult and ButtonListener
     * depend on that method having run first.
     */
    private MainActivity mainActivity;
    private LinearLayout linearLayout;
    /**
     * Built in onActivityCreated and fed only events that reach linearLayout.
     */
    private GestureDetector gestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_remote, container, false);
        ivTimer = view.findViewById(R.id.iv_timer_status);
        btnTimer = view.findViewById(R.id.btn_timer);
        btnLevel = view.findViewById(R.id.btn_level);
        btnMasHeadAdd = view.findViewById(R.id.btn_mas_head_add);
        btnMasHeadMin = view.findViewById(R.id.btn_mas_head_min);
        btnMasFootAdd = view.findViewById(R.id.btn_mas_foot_add);
        btnMasFootMin = view.findViewById(R.id.btn_mas_foot_min);

        btnHeadUp = view.findViewById(R.id.btn_head_up);
        btnHeadDown = view.findViewById(R.id.btn_head_down);
        btnFootUp = view.findViewById(R.id.btn_foot_up);
        btnFootDown = view.findViewById(R.id.btn_foot_down);
        btnTiltUp = view.findViewById(R.id.btn_tilt_up);
        btnTiltDown = view.findViewById(R.id.btn_tilt_down);
        btnLumbarUp = view.findViewById(R.id.btn_lumbar_up);
        btnLumbarDown = view.findViewById(R.id.btn_lumbar_down);

        btnZg = view.findViewById(R.id.btn_zg);
        btnM4 = view.findViewById(R.id.btn_m4);
        // btnLounge is bound to the btn_bounce id, which is the id the listener's Lounge case
        // matches.
        btnLounge = view.findViewById(R.id.btn_bounce);
        btnTv = view.findViewById(R.id.btn_tv);
        btnFlat = view.findViewById(R.id.btn_flat);
        btnReset = view.findViewById(R.id.btn_reset);
        btnMenu = view.findViewById(R.id.btn_menu);

        // Root layout whose touches feed the fling detector.
        linearLayout = view.findViewById(R.id.rl_remote);

        // The cast throws ClassCastException if the application object is not an App.
        globalVariables = (App) getActivity().getApplication();

        return view;
    }

    /**
     * The lint warning is suppressed because neither touch listener calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // One listener serves every button and tells them apart by view id.
        ButtonListener listener = new ButtonListener();
        // Order in the array does not matter, but every entry must be non-null: a missing id in
        // the layout makes the loop below throw a NullPointerException.
        Button[] buttons = {btnTimer, btnMasHeadAdd, btnMasFootAdd,
                btnHeadUp, btnHeadDown,
                btnZg, btnM4, btnFlat, btnFootDown, btnFootUp,
                btnLounge, btnTv, btnReset,btnLevel,
                btnMasHeadMin,btnMasFootMin,
                btnTiltUp,btnTiltDown,btnLumbarUp,btnLumbarDown,
                btnMenu
        };
        for (Button button : buttons) {
            // A touch listener rather than a click listener is used so both the press and the
            // release of each key are seen.
            button.setOnTouchListener(listener);
        }
        // Touch events arrive on the main thread after this method returns, so mainActivity is set
        // before the first event even though the listeners were attached above.
        mainActivity = (MainActivity) getActivity();
        gestureDetector = new GestureDetector(onGestureListener);
        linearLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "gestureDetector onTouch");
                gestureDetector.onTouchEvent(event);
                // Returning true on ACTION_DOWN makes Android deliver the rest of the gesture
                // here; returning false would drop the later moves and the release, and onFling
                // would never fire.
                return true;
            }
        });
    }

    /**
     * Action 0 means a rightward fling and 1 a leftward one; both open page 2, but only in BLE
     * mode, so in classic mode, or for any other action value, nothing happens.
     */
    public void doResult(int action) {
        switch (action) {
            case 0://向右
                Log.d(TAG, "RIGHT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(2);
                }
                break;
            case 1://向左
                Log.d(TAG, "LEFT");
                if (globalVariables.isBle()) {
                    mainActivity.goToFragment(2);
                }
                break;
        }
    }

    /**
     * SimpleOnGestureListener supplies defaults for every other callback, so only onFling needs
     * overriding.
     */
    private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // Only the sign of the horizontal distance picks the direction; velocity and vertical
            // movement are ignored. For example a start at x=300 and an end at x=120 gives -180,
            // so doResult(1) runs; zero distance calls nothing.
            float x = e2.getX() - e1.getX();
            if (x > 0) {
                doResult(0);
            } else if (x < 0) {
                doResult(1);
            }
            // The fling is reported as consumed even when no direction was chosen.
            return true;
        }
    };

    /**
     * Values 1, 2 and 3 choose timer1 to timer3 and -1 (the byte 0xFF) chooses timer0; any other
     * value leaves the current image. ivTimer is null before onCreateView, so a call before then
     * throws.
     */
    public void updateTimerStatus(byte data) {

        switch (data) {
            case 1:
                ivTimer.setImageResource(R.drawable.timer1);
                break;
            case 2:
                ivTimer.setImageResource(R.drawable.timer2);
                break;
            case 3:
                ivTimer.setImageResource(R.drawable.timer3);
                break;
            case -1:
                ivTimer.setImageResource(R.drawable.timer0);
                break;
        }
    }


    /**
     * Each event passes three stages in order: the menu key is handled on its own, every other key
     * must pass a link check for the current mode, and only then does the per-key switch send or
     * start a code.
     */
    class ButtonListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Logged for every event, moves included.
            Log.i(TAG, "onTouch");
            // The menu key skips the link checks, so it still opens page 1 while disconnected.
            if (view.getId() == R.id.btn_menu) {
                // ACTION_CANCEL is treated like a release so a press the parent takes away still
                // finishes.
                if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                    mainActivity.goToFragment(1);
                }
            } else {
                // Read once per event and used only to decide whether a press vibrates.
                boolean isFeedBack = globalVariables.isFeedBack();
                if (globalVariables.isBle()) {
                    // While services are being discovered every event but the release is
                    // swallowed; the release still reaches buttonUp, which stops the timer of a
                    // held key.
                    if (mainActivity.getmBluetoothLeService() != null && mainActivity.getmBluetoothLeService().isDiscovering
                            && event.getAction() != MotionEvent.ACTION_UP) {
                        return true;
                    }
                    // Auto-connect is tried on the press before the link check below, so the first
                    // press can start connecting while still being refused with the message.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (globalVariables.isAutoConnect()) {
                            mainActivity.autoConnectedBluetooth();
                        }
                    }
                    // A release is still let through while not connected, and without the isInit
                    // call, which would drop a link whose services are being discovered
                    if (event.getAction() != MotionEvent.ACTION_UP
                            && (!mainActivity.ismConnected() || !mainActivity.isInit())) {
                        // Shown for every non-release event while the link is down, so each
                        // ACTION_MOVE of a held finger shows it again.
                        mainActivity.showRemoteMessage(R.string.press_num);
                        return true;
                    }
                } else {
                    // Classic mode tries auto-connect on the press the same way as the BLE branch.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        if (globalVariables.isAutoConnect()) {
                            mainActivity.autoConnectedBluetooth();
                        }
                    }
                    // Unlike the BLE branch, this gate also blocks the release, so while
                    // getBtConnect is false buttonUp is not reached.
                    if (!mainActivity.getBtConnect()) {
                        mainActivity.showRemoteMessage(R.string.press_num);
                        return true;
                    }
                }

                // Keys follow one of two patterns. Timer, level, the four massage keys, ZG, M4 and
                // FLAT send a single code on release in BLE mode, and in classic mode repeat the
                // code while held and stop on release. The movement keys, RESET, Lounge and TV
                // repeat while held and stop on release in both modes.
                switch (view.getId()) {
                    //Timer
                    case R.id.btn_timer:
                        // In BLE mode the press only vibrates and the code goes out once on
                        // release; in classic mode the press sets the repeating code and buttonUp
                        // stops it.
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                // Each hex string is parsed in base 16, so "00000200" becomes 512
                                // (0x200).
                                mainActivity.sendSingleMessage(Long.parseLong("00000200", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            // Feedback vibration happens only on the press, never on the release.
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00000200", 16));
                            }
                        }
                        break;
                    //Level
                    case R.id.btn_level:
                        // Same pattern as the timer key with code 0x100, which is 256.
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00000100", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00000100", 16));
                            }
                        }
                        break;
                    //Massage head and foot add
                    case R.id.btn_mas_head_add:
                        // Same pattern with code 0x800, which is 2048.
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00000800", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00000800", 16));
                            }
                        }
                        break;
                    // Same pattern with code 0x400, which is 1024.
                    case R.id.btn_mas_foot_add:
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00000400", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00000400", 16));
                            }
                        }
                        break;
                    //Massage head and foot min
                    case R.id.btn_mas_head_min:
                        // Same pattern with code 0x800000, which is 8388608.
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00800000", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00800000", 16));
                            }
                        }
                        break;
                    // Same pattern with code 0x1000000, which is 16777216.
                    case R.id.btn_mas_foot_min:
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("01000000", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("01000000", 16));
                            }
                        }
                        break;
                    // From here the movement keys use the repeating code in both modes: the press
                    // starts the code and a release or cancel calls buttonUp to stop it.
                    case R.id.btn_head_up: //head up
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // The eight movement keys each use a single bit, from 0x1 here up to
                            // 0x80 for lumbar down.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000001", 16));
                        }
                        break;
                    case R.id.btn_head_down: //head down
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Head down uses bit 0x2.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000002", 16));
                        }
                        break;
                    case R.id.btn_foot_up: //foot up
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Foot up uses bit 0x4.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000004", 16));
                        }
                        break;
                    case R.id.btn_foot_down: //foot down
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Foot down uses bit 0x8.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000008", 16));
                        }
                        break;
                    case R.id.btn_tilt_up: //tilt up
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Tilt up uses bit 0x10, which is 16.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000010", 16));
                        }
                        break;
                    case R.id.btn_tilt_down: //tilt down
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Tilt down uses bit 0x20, which is 32.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000020", 16));
                        }
                        break;
                    case R.id.btn_lumbar_up: //lumbar up
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Lumbar up uses bit 0x40, which is 64.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000040", 16));
                        }
                        break;
                    case R.id.btn_lumbar_down: //lumbar down
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Lumbar down uses bit 0x80, which is 128.
                            mainActivity.setContinueKeyCode(Long.parseLong("00000080", 16));
                        }
                        break;
                    // ZG follows the single-send-in-BLE pattern with code 0x1000, which is 4096.
                    case R.id.btn_zg: //ZG
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00001000", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00001000", 16));
                            }
                        }
                        break;
                    // M4 follows the same pattern with code 0x8000, which is 32768.
                    case R.id.btn_m4: //M4
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("00008000", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("00008000", 16));
                            }
                        }
                        break;
                    // FLAT follows the same pattern with code 0x8000000, which is 134217728.
                    case R.id.btn_flat: // FLAT
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            if (globalVariables.isBle()) {
                                mainActivity.sendSingleMessage(Long.parseLong("08000000", 16));
                            } else {
                                mainActivity.buttonUp();
                            }
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            if (!globalVariables.isBle()) {
                                mainActivity.setContinueKeyCode(Long.parseLong("08000000", 16));
                            }
                        }
                        break;
                    // RESET repeats while held in both modes, unlike FLAT and ZG, whose bits it
                    // combines.
                    case R.id.btn_reset: //RESET
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // 0x08001000 is the FLAT bit 0x08000000 ORed with the ZG bit 0x1000,
                            // so one code carries both bits.
                            mainActivity.setContinueKeyCode(Long.parseLong("08001000", 16));
                        }
                        break;
                    case R.id.btn_bounce: //Lounge
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // Lounge uses bit 0x2000, which is 8192, and repeats while held in
                            // both modes.
                            mainActivity.setContinueKeyCode(Long.parseLong("00002000", 16));
                        }
                        break;
                    case R.id.btn_tv: // TV
                        if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
                            mainActivity.buttonUp();
                        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            if (isFeedBack) {
                                mainActivity.vibrate();
                            }
                            // TV uses bit 0x4000, which is 16384, and repeats while held in both
                            // modes.
                            mainActivity.setContinueKeyCode(Long.parseLong("00004000", 16));
                        }
                        break;

                    // Reached only for an id with no case above; every button registered in
                    // onActivityCreated other than the menu key has a case.
                    default:
                        break;
                }
            }
            // Returning true for every event keeps the button's own touch handling (pressed state
            // and click) from running, and consuming the press is what lets the matching release
            // arrive here.
            return true;
        }
    }
}
