/*
 * Keeps the values the pages share in memory only, as plain getter and setter pairs with no
 * checks, no locking and no saving. After a process restart they are back to 0, false and null
 * until something loads them again.
 */
package com.tallerel.serta330.util;

import android.app.Application;

/**
 * The application, holding what the pages share: the head/foot angles of presets P1 to P4, the
 * switches of the Settings page, whether the BLE receiver is registered and which page shows.
 * MainActivity loads them from the "serta330_config" preferences at start.
 */
public class App extends Application {

	/**
	 * Angles in degrees, as the Angle page shows them; Constants turns them into motor pulses when
	 * they go to the bed.
	 */
	private int p1HeadAngle, p1FootAngle, p2HeadAngle, p2FootAngle;
	private int p3HeadAngle, p3FootAngle, p4HeadAngle, p4FootAngle;
	/**
	 * All four start false, and nothing here keeps them in step with the preferences file.
	 */
	private boolean feedBack, autoConnect, ble, broadcast;
	// "remote", "settings" or "angle"
	private String viewSelection;

	public int getP1HeadAngle() {
		return p1HeadAngle;
	}

	/**
	 * No range check: a negative or oversized angle is stored as given.
	 */
	public void setP1HeadAngle(int p1HeadAngle) {
		this.p1HeadAngle = p1HeadAngle;
	}

	public int getP1FootAngle() {
		return p1FootAngle;
	}

	public void setP1FootAngle(int p1FootAngle) {
		this.p1FootAngle = p1FootAngle;
	}

	public int getP2HeadAngle() {
		return p2HeadAngle;
	}

	public void setP2HeadAngle(int p2HeadAngle) {
		this.p2HeadAngle = p2HeadAngle;
	}

	public int getP2FootAngle() {
		return p2FootAngle;
	}

	public void setP2FootAngle(int p2FootAngle) {
		this.p2FootAngle = p2FootAngle;
	}

	public int getP3HeadAngle() {
		return p3HeadAngle;
	}

	public void setP3HeadAngle(int p3HeadAngle) {
		this.p3HeadAngle = p3HeadAngle;
	}

	public int getP3FootAngle() {
		return p3FootAngle;
	}

	public void setP3FootAngle(int p3FootAngle) {
		this.p3FootAngle = p3FootAngle;
	}

	public int getP4HeadAngle() {
		return p4HeadAngle;
	}

	public void setP4HeadAngle(int p4HeadAngle) {
		this.p4HeadAngle = p4HeadAngle;
	}

	public int getP4FootAngle() {
		return p4FootAngle;
	}

	public void setP4FootAngle(int p4FootAngle) {
		this.p4FootAngle = p4FootAngle;
	}

	public boolean isFeedBack() {
		return feedBack;
	}

	public void setFeedBack(boolean feedBack) {
		this.feedBack = feedBack;
	}

	public boolean isAutoConnect() {
		return autoConnect;
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	public boolean isBle() {
		return ble;
	}

	public void setBle(boolean ble) {
		this.ble = ble;
	}

	public boolean isBroadcast() {
		return broadcast;
	}

	public void setBroadcast(boolean broadcast) {
		this.broadcast = broadcast;
	}

	public String getViewSelection() {
		return viewSelection;
	}

	/**
	 * Any string is accepted and nothing checks it against the three names; it is null until it is
	 * first set.
	 */
	public void setViewSelection(String viewSelection) {
		this.viewSelection = viewSelection;
	}
}
