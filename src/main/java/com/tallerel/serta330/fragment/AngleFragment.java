/*
 * Shows the current head and foot angles and sends new angle targets through
 * MainActivity.sendPulse. Holding an arrow button starts a repeating runnable that steps a preview
 * target one degree at a time, and releasing it sends a pulse pair built from that target. Memory
 * buttons send a stored head and foot preset, and 1500 ms later they set isMemorySend, after which
 * updateAngleStatus shows progress until the reported angles match the preset. The shared field
 * angleStatus tells the runnable which axis and direction to step, and a horizontal fling on
 * linearLayout calls goToFragment(0).
 */
package com.tallerel.serta330.fragment;

import android.os.Bundle;
import android.os.Handler;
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
import android.widget.TextView;

import com.tallerel.serta330.R;
import com.tallerel.serta330.activity.MainActivity;
import com.tallerel.serta330.util.App;
import com.tallerel.serta330.util.Constants;
import com.tallerel.serta330.util.RoundProgressBar;

public class AngleFragment extends Fragment{

	public final static String TAG = AngleFragment.class.getSimpleName();
	private Button btnMenu, btnMem1, btnMem2, btnMem3, btnMem4, btnHeadAngleUp, btnHeadAngleDown, btnFootAngleUp, btnFootAngleDown;
	private TextView textHeadAngle, textFootAngle;
	private LinearLayout linearLayout;
	private ImageView ivBedHead, ivBedFoot, ivHeadAngleAnimation, ivFootAngleAnimation;
	private RoundProgressBar headProgressBar, footProgressBar;
	App globalVariables;
	private MainActivity mainActivity;
    private GestureDetector gestureDetector;
	/**
	 * realX hold the last angles passed to updateAngleStatus, targetX hold the values being
	 * previewed during a hold, and memoryX hold the preset sent last. angleStatus is 0 when idle,
	 * 1 for head up, 2 for head down, 3 for foot up and 4 for foot down.
	 */
	private int realHeadAngle, realFootAngle, targetHeadAngle, targetFootAngle, memoryHeadAngle, memoryFootAngle, angleStatus;
	/**
	 * Set true 1500 ms after a memory button is released, and cleared in updateAngleStatus once
	 * that move counts as finished; while it is true, updates redraw both progress bars.
	 */
	boolean isMemorySend = false;
	/**
	 * Created when the field is initialised, so posted runnables run on the looper of the thread
	 * that built the fragment, the same one that delivers touch events.
	 */
	private final Handler handler = new Handler();
	private Runnable runnable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_main2, container, false);

		btnMenu = view.findViewById(R.id.btnMenu);
		
		btnMem1 = view.findViewById(R.id.btnMem1);
		btnMem2 = view.findViewById(R.id.btnMem2);
		btnMem3 = view.findViewById(R.id.btnMem3);
		btnMem4 = view.findViewById(R.id.btnMem4);

		btnHeadAngleUp = view.findViewById(R.id.btnHeadAngleUp);
		btnHeadAngleDown = view.findViewById(R.id.btnHeadAngleDown);
		btnFootAngleUp = view.findViewById(R.id.btnFootAngleUp);
		btnFootAngleDown = view.findViewById(R.id.btnFootAngleDown);
		
		textHeadAngle = view.findViewById(R.id.textHeadAngle);
		textFootAngle = view.findViewById(R.id.textFootAngle);

		linearLayout = view.findViewById(R.id.linearLayout);

		ivBedHead = view.findViewById(R.id.ivBedHead);
		ivBedFoot = view.findViewById(R.id.ivBedFoot);
		
		ivHeadAngleAnimation = view.findViewById(R.id.ivHeadAngleAnimation);
		ivFootAngleAnimation = view.findViewById(R.id.ivFootAngleAnimation);
		
		headProgressBar = view.findViewById(R.id.headProgressBar);
		footProgressBar = view.findViewById(R.id.footProgressBar);

		// These maxima match the clamps in the runnable (60 for head, 45 for foot) and the top
		// image bands in updateAngleStatus.
		headProgressBar.setMax(60);
		footProgressBar.setMax(45);
		// The progress bars and animations stay hidden until a hold or a memory move shows them.
		headProgressBar.setVisibility(View.GONE);
		footProgressBar.setVisibility(View.GONE);
		ivHeadAngleAnimation.setVisibility(View.GONE);
		ivFootAngleAnimation.setVisibility(View.GONE);
		
		// Casts the application to App, so it must be an App instance; it supplies the feedback,
		// BLE, auto-connect and preset settings read on every touch.
		globalVariables = (App)getActivity().getApplication();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		

		// A single listener instance serves every button and tells them apart by view id.
		ButtonListener listener = new ButtonListener();
		btnMenu.setOnTouchListener(listener);
		btnMem1.setOnTouchListener(listener);
		btnMem2.setOnTouchListener(listener);
		btnMem3.setOnTouchListener(listener);
		btnMem4.setOnTouchListener(listener);
		btnHeadAngleUp.setOnTouchListener(listener);
		btnHeadAngleDown.setOnTouchListener(listener);
		btnFootAngleUp.setOnTouchListener(listener);
		btnFootAngleDown.setOnTouchListener(listener);
		// Every touch, fling and send goes through this reference, so it must be the hosting
		// MainActivity.
		mainActivity = (MainActivity) getActivity();

		gestureDetector = new GestureDetector(onGestureListener);
		// The listener returns true so that linearLayout gets the whole touch sequence, which the
		// detector needs to recognise a fling.
		linearLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Log.d(TAG, "gestureDetector onTouch");
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// Each tick moves the selected target one degree, keeping head within 0..60 and foot
		// within 0..45, and mirrors the value on the bar. For example, a hold on head up starting
		// from a real angle of 20 shows 21 at once, then 22, 23 and so on every 200 ms.
		runnable = new Runnable() {
			@Override
			public void run() {
				switch(angleStatus){
					case 1:
						if(60>targetHeadAngle) {
							targetHeadAngle++;
							headProgressBar.setProgress(targetHeadAngle);
							headProgressBar.setText(targetHeadAngle);
						}
						break;
					case 2:
						if(targetHeadAngle>0) {
							targetHeadAngle--;
							headProgressBar.setProgress(targetHeadAngle);
							headProgressBar.setText(targetHeadAngle);
						}
						break;
					case 3:
						if(45>targetFootAngle) {
							targetFootAngle++;
							footProgressBar.setProgress(targetFootAngle);
							footProgressBar.setText(targetFootAngle);
						}
						break;
					case 4:
						if(targetFootAngle>0) {
							targetFootAngle--;
							footProgressBar.setProgress(targetFootAngle);
							footProgressBar.setText(targetFootAngle);
						}
						break;
				}
				// The runnable reposts itself even at a limit or when angleStatus is 0, so only
				// handler.removeCallbacks on release stops the loop.
				handler.postDelayed(this, 200);
			}
		};
	}
	

	/**
	 * Both fling directions lead to fragment 0, and any other action value is ignored.
	 */
	public void doResult(int action) {
		switch (action) {
		case 0:
			Log.d(TAG, "RIGHT");
			mainActivity.goToFragment(0);
			break;
		case 1:
			Log.d(TAG, "LEFT");
			mainActivity.goToFragment(0);
			break;
		default:
			break;
		}
	}


	class ButtonListener implements View.OnTouchListener{

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// The menu button navigates on release or cancel and skips the link checks below.
			if (v.getId() == R.id.btnMenu) {
				if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) //UP또는 CANCEL(누르고 밀기)
					mainActivity.goToFragment(1);
			} else {
				// Read once per event, so it decides vibration only on the ACTION_DOWN branches.
				boolean isFeedBack = globalVariables.isFeedBack();
				// The link checks apply only when isBle is true; otherwise every event goes
				// straight to the button switch.
				if (globalVariables.isBle()) {
					// The release of a running hold is always let through, so that the switch
					// below removes the runnable and hides the progress views. A release whose
					// press was refused is refused too.
					boolean endsHold = event.getAction() == MotionEvent.ACTION_UP && angleStatus != 0;
					// While the service is discovering, every other event is swallowed.
					if (!endsHold && mainActivity.getmBluetoothLeService() !=null && mainActivity.getmBluetoothLeService().isDiscovering)
						return true;
					// The auto-connect attempt runs before the connection check, so the press that
					// triggers it can still be refused just below.
					if (event.getAction() == MotionEvent.ACTION_DOWN && globalVariables.isAutoConnect()) {
						mainActivity.autoConnectedBluetooth();
					}
					if (!endsHold && (!mainActivity.ismConnected() || !mainActivity.isInit())) {
						mainActivity.showRemoteMessage(R.string.remote_msg_not_connected);
						return true;
					}
				}

				switch (v.getId()) {
				case R.id.btnHeadAngleUp:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction())
						//UP또는 CANCEL(누르고 밀기)
					{
						// Only the head value is computed from the previewed target. The foot slot
						// gets the fixed value parsed from hex "8000" (32768), as in every
						// single-axis send. A press refused while the link was down started no hold
						// and sends nothing.
						if (angleStatus != 0)
							mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle), Long.parseLong("8000", 16));
						// This runs after the send, on the same thread as the ticks, so the value
						// sent is the last one shown. Resetting angleStatus to 0 also makes any
						// later release skip the send.
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						headProgressBar.setVisibility(View.GONE);
						ivHeadAngleAnimation.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack)
							mainActivity.vibrate();
						// The preview starts from the last reported angle. For example, if the
						// real head angle is 35, the first up tick shows 36.
						targetHeadAngle = realHeadAngle;
						headProgressBar.setVisibility(View.VISIBLE);
						ivHeadAngleAnimation.setVisibility(View.VISIBLE);
						angleStatus = 1;
						// A delay of 0 queues the first step at once rather than after 200 ms.
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btnHeadAngleDown:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
						if (angleStatus != 0)
							mainActivity.sendPulse(Constants.headPulseAccordingToAngle(targetHeadAngle), Long.parseLong("8000", 16));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						headProgressBar.setVisibility(View.GONE);
						ivHeadAngleAnimation.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN){
						if (isFeedBack)
							mainActivity.vibrate();
						targetHeadAngle = realHeadAngle;
						headProgressBar.setVisibility(View.VISIBLE);
						ivHeadAngleAnimation.setVisibility(View.VISIBLE);
						// Status 2 makes the runnable step targetHeadAngle down toward 0.
						angleStatus = 2;
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btnFootAngleUp:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
						if (angleStatus != 0)
							mainActivity.sendPulse(Long.parseLong("8000", 16), Constants.footPulseAccordingToAngle(targetFootAngle));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						footProgressBar.setVisibility(View.GONE);
						ivFootAngleAnimation.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
						if (isFeedBack)
							mainActivity.vibrate();
						targetFootAngle = realFootAngle;
						footProgressBar.setVisibility(View.VISIBLE);
						ivFootAngleAnimation.setVisibility(View.VISIBLE);
						// Status 3 makes the runnable step targetFootAngle up toward 45.
						angleStatus = 3;
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btnFootAngleDown:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {
						if (angleStatus != 0)
							mainActivity.sendPulse(Long.parseLong("8000", 16), Constants.footPulseAccordingToAngle(targetFootAngle));
						handler.removeCallbacks(runnable);
						angleStatus = 0;
						footProgressBar.setVisibility(View.GONE);
						ivFootAngleAnimation.setVisibility(View.GONE);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN){
						if (isFeedBack)
							mainActivity.vibrate();
						targetFootAngle = realFootAngle;
						footProgressBar.setVisibility(View.VISIBLE);
						ivFootAngleAnimation.setVisibility(View.VISIBLE);
						// Status 4 makes the runnable step targetFootAngle down toward 0.
						angleStatus = 4;
						handler.postDelayed(runnable, 0);
					}
					break;
				case R.id.btnMem1:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

						// Unlike the arrow buttons, no angleStatus check guards this send, so it
						// goes out on any release or cancel that passed the link checks. Both
						// slots come from preset 1, and the same preset is stored as the memory
						// angles for updateAngleStatus to compare against.
						mainActivity.sendPulse(Constants.headPulseAccordingToAngle(globalVariables.getP1HeadAngle()), Constants.footPulseAccordingToAngle(globalVariables.getP1FootAngle()));
						memoryHeadAngle = globalVariables.getP1HeadAngle();
						memoryFootAngle = globalVariables.getP1FootAngle();
						// The flag goes up only after 1500 ms, so updates that arrive in the
						// meantime leave the progress views alone. The Handler is created on the
						// current thread.
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isMemorySend = true;
							}
						}, 1500);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack)
						mainActivity.vibrate();
					break;
				case R.id.btnMem2:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

						// Same as memory 1, but using preset 2.
						mainActivity.sendPulse(Constants.headPulseAccordingToAngle(globalVariables.getP2HeadAngle()), Constants.footPulseAccordingToAngle(globalVariables.getP2FootAngle()));
						memoryHeadAngle = globalVariables.getP2HeadAngle();
						memoryFootAngle = globalVariables.getP2FootAngle();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isMemorySend = true;
							}
						}, 1500);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack)
						mainActivity.vibrate();
					break;
				case R.id.btnMem3:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

						// Same as memory 1, but using preset 3.
						mainActivity.sendPulse(Constants.headPulseAccordingToAngle(globalVariables.getP3HeadAngle()), Constants.footPulseAccordingToAngle(globalVariables.getP3FootAngle()));
						memoryHeadAngle = globalVariables.getP3HeadAngle();
						memoryFootAngle = globalVariables.getP3FootAngle();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isMemorySend = true;
							}
						}, 1500);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack)
						mainActivity.vibrate();
					break;
				case R.id.btnMem4:
					if (event.getAction() == MotionEvent.ACTION_UP || MotionEvent.ACTION_CANCEL == event.getAction()) {

						// Same as memory 1, but using preset 4.
						mainActivity.sendPulse(Constants.headPulseAccordingToAngle(globalVariables.getP4HeadAngle()), Constants.footPulseAccordingToAngle(globalVariables.getP4FootAngle()));
						memoryHeadAngle = globalVariables.getP4HeadAngle();
						memoryFootAngle = globalVariables.getP4FootAngle();
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								isMemorySend = true;
							}
						}, 1500);
					} else if (event.getAction() == MotionEvent.ACTION_DOWN && isFeedBack)
						mainActivity.vibrate();
					break;
				default:
					break;

				}
			}
			return true;
		}
		
	}

	private GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {


        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Only the horizontal distance counts: a positive difference means a rightward fling,
            // a negative one means leftward, and zero does nothing. Velocity is not checked.
            float start = e1.getX();
            float end = e2.getX();
            if (end - start > 0){
                doResult(0);
            }else if (end - start < 0){
                doResult(1);
            }
            	
            return true;
        }



	};

	/**
	 * Stores the reported angles, which later holds use as their starting point, and writes each
	 * one followed by a degree sign. It picks a head and a foot image by 5-degree bands, then
	 * moves on the memory-move progress.
	 */
	public void updateAngleStatus(int headAngle, int footAngle, int footBackSet, int headBackSet) {
		
		realHeadAngle = headAngle;
		realFootAngle = footAngle;
		
		textHeadAngle.setText(String.valueOf(headAngle) + "\u00B0");
		textFootAngle.setText(String.valueOf(footAngle) + "\u00B0");
		
		//Update head shape
		if(realHeadAngle >= 0 && 5 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head0);
		}else if(5 <= realHeadAngle && 10 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head1);
		}else if(10 <= realHeadAngle && 15 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head2);
		}else if(15 <= realHeadAngle && 20 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head3);
		}else if(20 <= realHeadAngle && 25 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head4);
		}else if(25 <= realHeadAngle && 30 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head5);
		}else if(30 <= realHeadAngle && 35 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head6);
		}else if(35 <= realHeadAngle && 40 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head7);
		}else if(40 <= realHeadAngle && 45 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head8);
		}else if(45 <= realHeadAngle && 50 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head9);
		}else if(50 <= realHeadAngle && 55 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head10);
		}else if(55 <= realHeadAngle && 60 > realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head11);
		}else if(60 == realHeadAngle){
			ivBedHead.setImageResource(R.drawable.head12);
		}
		
		
		
		//Update foot shape
		if(realFootAngle >= 0 && 5 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot0);
		}else if(5 <= realFootAngle && 10 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot1);
		}else if(10 <= realFootAngle && 15 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot2);
		}else if(15 <= realFootAngle && 20 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot3);
		}else if(20 <= realFootAngle && 25 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot4);
		}else if(25 <= realFootAngle && 30 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot5);
		}else if(30 <= realFootAngle && 35 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot6);
		}else if(35 <= realFootAngle && 40 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot7);
		}else if(40 <= realFootAngle && 45 > realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot8);
		}else if(45 == realFootAngle){
			ivBedFoot.setImageResource(R.drawable.foot9);
		}

		// Reaching the preset clears the flag, so the progress block below is skipped during this
		// same call.
		if(memoryHeadAngle == realHeadAngle && memoryFootAngle == realFootAngle && isMemorySend ) {
			isMemorySend = false;
			headProgressBar.setVisibility(View.GONE);
			footProgressBar.setVisibility(View.GONE);
			ivHeadAngleAnimation.setVisibility(View.GONE);
			ivFootAngleAnimation.setVisibility(View.GONE);
		}

		if(isMemorySend){
			// The bars track the reported angle while the text shows the preset. For example, with
			// a preset head angle of 30 and a real angle of 12, the head bar sits at 12 of 60 and
			// its text reads 30.
			headProgressBar.setProgress(realHeadAngle);
			headProgressBar.setText(memoryHeadAngle);
			footProgressBar.setProgress(realFootAngle);
			footProgressBar.setText(memoryFootAngle);
			// When footBackSet and headBackSet are both 0, the memory move is treated as finished
			// even if the preset angles were not reached.
			if(footBackSet == 0 && headBackSet == 0) {
				isMemorySend = false;
				headProgressBar.setVisibility(View.GONE);
				footProgressBar.setVisibility(View.GONE);
				ivHeadAngleAnimation.setVisibility(View.GONE);
				ivFootAngleAnimation.setVisibility(View.GONE);
			} else {
				// The views are made visible here, since a memory release does not show them
				// itself; they stay visible until one of the two finishing branches hides them.
				headProgressBar.setVisibility(View.VISIBLE);
				footProgressBar.setVisibility(View.VISIBLE);
				ivHeadAngleAnimation.setVisibility(View.VISIBLE);
				ivFootAngleAnimation.setVisibility(View.VISIBLE);
			}
		}
	}
}
