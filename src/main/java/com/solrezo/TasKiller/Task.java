/*
 * Holds one running application for the lists and widgets: its label, icon, package, status and
 * ignored flag, with public fields for component, pid and a widget flag that the constructor
 * leaves at their defaults.
 */
package com.solrezo.TasKiller;

import android.content.ComponentName;
import android.graphics.drawable.Drawable;

public class Task {

	private int _id;
	private String _name;
	private Drawable _image;
	private String _package;
	private int _status;
	public boolean isWidget = false;
    public ComponentName component;
    public int pid;
    private boolean _ignored;

    
	public Task(String name, Drawable activityImage, String activityPackage, int status, boolean ignored) {
		_name = name;
		_image = activityImage;
		_package = activityPackage;
		_status = status;
		_ignored = ignored;
	}

	/**
	 * The id starts at 0 and changes only through SetID.
	 */
	public int getID() {
		return this._id;
	}

	public void SetID(int id) {
		this._id = id;
	}

	public String getName() {
		return this._name;
	}

	public Drawable getImage() {
		return this._image;
	}

	public String getPackage() {
		return this._package;
	}

	public int getStatus() {
		return this._status;
	}

	public boolean getIgnored() {
		return this._ignored;
	}

	/**
	 * Only marks the task ignored; no method clears the flag.
	 */
	public void setIgnored() {
		this._ignored = true;
	}

}
