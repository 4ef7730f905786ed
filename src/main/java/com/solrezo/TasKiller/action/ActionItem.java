package com.solrezo.TasKiller.action;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * One entry of a QuickAction: a title, an icon and what a tap on it does.
 */
public class ActionItem {

	private String _title;
	private Drawable _icon;
	/**
	 * Any of these may stay null; QuickAction hands each unchanged to the row's views and
	 * listener.
	 */
	private View.OnClickListener _listener;

	public void setTitle(String title) {
		_title = title;
	}

	public String getTitle() {
		return _title;
	}

	public void setIcon(Drawable icon) {
		_icon = icon;
	}

	public Drawable getIcon() {
		return _icon;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		_listener = listener;
	}

	public View.OnClickListener getListener() {
		return _listener;
	}
}
