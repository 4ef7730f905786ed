package com.solrezo.TasKiller.action;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solrezo.TasKiller.R;

/**
 * Popup of action items shown at a tapped view, below it when there is room, else above, with
 * an arrow pointing at it.
 */
public class QuickAction {

	private final View _anchor;
	private final View _root;
	private final ViewGroup _track;
	private final PopupWindow _window;
	private int _animStyle = 3;

	public QuickAction(View anchor) {
		_anchor = anchor;
		_root = LayoutInflater.from(anchor.getContext()).inflate(R.layout.quickaction, null);
		_track = (ViewGroup) _root.findViewById(R.id.tracks);
		// The last argument makes the popup focusable, so it receives key events such as back.
		_window = new PopupWindow(_root, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside or the back key dismiss the popup.
		_window.setBackgroundDrawable(new ColorDrawable(0));
		_window.setOutsideTouchable(true);
	}

	public void addActionItem(ActionItem item) {
		View row = LayoutInflater.from(_anchor.getContext()).inflate(R.layout.action_item, _track, false);
		((ImageView) row.findViewById(R.id.icon)).setImageDrawable(item.getIcon());
		((TextView) row.findViewById(R.id.title)).setText(item.getTitle());
		row.setOnClickListener(item.getListener());
		_track.addView(row);
	}

	/**
	 * 1 grows from the left, 2 from the right, 3 from the centre.
	 */
	public void setAnimStyle(int style) {
		_animStyle = style;
	}

	public void show() {
		int[] location = new int[2];
		_anchor.getLocationOnScreen(location);
		Rect anchor = new Rect(location[0], location[1], location[0] + _anchor.getWidth(), location[1] + _anchor.getHeight());
		View screen = _anchor.getRootView();

		// An unconstrained measure gives the popup's natural size, which placement needs before it
		// is shown.
		_root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		int width = _root.getMeasuredWidth();
		int height = _root.getMeasuredHeight();
		// Goes below when it fits under the anchor, and also when it would not fit above either.
		boolean below = anchor.bottom + height <= screen.getHeight() || anchor.top < height;

		View arrow = _root.findViewById(below ? R.id.arrow_up : R.id.arrow_down);
		_root.findViewById(below ? R.id.arrow_down : R.id.arrow_up).setVisibility(View.GONE);
		arrow.setVisibility(View.VISIBLE);

		// Centred on the anchor, then clamped to the screen: a 200 px popup centred at x 50 starts
		// at 0, not -50. The arrow's left margin then moves the arrow back under the anchor's
		// centre.
		int x = Math.max(0, Math.min(anchor.centerX() - width / 2, screen.getWidth() - width));
		((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin = anchor.centerX() - x - arrow.getMeasuredWidth() / 2;

		// Any style other than 1 or 2 uses the centre animations.
		switch (_animStyle) {
			case 1:
				_window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Left : R.style.Animations_PopUpMenu_Left);
				break;
			case 2:
				_window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Right : R.style.Animations_PopUpMenu_Right);
				break;
			default:
				_window.setAnimationStyle(below ? R.style.Animations_PopDownMenu_Center : R.style.Animations_PopUpMenu_Center);
		}
		// Measured with both arrows; one is gone now, so the popup sits an arrow's height closer.
		int y = below ? anchor.bottom : anchor.top - height + arrow.getMeasuredHeight();
		_window.showAtLocation(_anchor, Gravity.NO_GRAVITY, x, y);
	}

	public void dismiss() {
		_window.dismiss();
	}
}
