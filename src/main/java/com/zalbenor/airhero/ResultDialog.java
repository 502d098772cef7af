/*
 * Drives a result panel that already exists in the activity's layout instead of opening a dialog
 * window: the constructor looks up its views, loads the badge icons and the three star images, and
 * show and hide only change the panel's visibility. Callers set the stars, message, icon and
 * state, and setState redraws the badge, cancel button and stars from the stored fields.
 * setStarCount only stores its value, so the stars change when setState runs after it. Either
 * button hides the panel before telling the listener.
 */
package com.zalbenor.airhero;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultDialog {

	public interface ResultListener {
		void onConfirm();
		void onCancel();
	}

	private Context context = null;
	private Button confirmButton, cancelButton;
	private View panel = null;
	private TextView titleView = null;
	private String message;
	private ResultListener listener;
	private boolean won = false;
	private boolean nextEnabled = true;
	private Drawable customIcon;
	private int starCount = 0;
	private ImageView iconView = null;
	private Drawable activeIcon;
	private Drawable inactiveIcon;
	private ImageView badgeView;
	private ImageView[] starViews;
	private Drawable filledStar, emptyStar;
	
	public ResultDialog(Activity activity) {
		context = activity;
		panel = activity.findViewById(R.id.resultPanel);
		badgeView = activity.findViewById(R.id.badgeView);
		titleView = activity.findViewById(R.id.result_title);
		// Active icon is for a won round, the blurred one for a lost one; a custom icon overrides
		// both.
		activeIcon = getContext().getResources().getDrawable(R.drawable.triangle);
		inactiveIcon = getContext().getResources().getDrawable(R.drawable.triangle_blur);
		iconView = activity.findViewById(R.id.result_icon);
		starViews = new ImageView[] {
			activity.findViewById(R.id.star1),
			activity.findViewById(R.id.star2),
			activity.findViewById(R.id.star3)
		};
		filledStar = getContext().getResources().getDrawable(R.drawable.star_fill);
		emptyStar = getContext().getResources().getDrawable(R.drawable.star_empty);
		if (message != null) {
			titleView.setText(message);
		}
		confirmButton = activity.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onConfirmClick(v);
			}
			
		});
		cancelButton = activity.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCancelClick(v);
			}
			
		});
		// Draws the initial badge and empty stars from the defaults: not won, no custom icon, zero
		// stars.
		refreshView();
	}

	/**
	 * The badge uses the custom icon if one is set, otherwise the active icon when won and the
	 * inactive one when lost. Star i is filled when i < starCount: 2 fills the first two, and any
	 * count above 3 fills all three.
	 */
	private void refreshView() {
		if (cancelButton != null && badgeView != null) {
			if (won && nextEnabled) {
				cancelButton.setVisibility(View.VISIBLE);
				cancelButton.setEnabled(true);
				if (customIcon != null) {
					badgeView.setImageDrawable(customIcon);
				} else {
					badgeView.setImageDrawable(activeIcon);
				}
			} else {
				cancelButton.setVisibility(View.GONE);
				cancelButton.setEnabled(false);
				if (won) {
					if (customIcon != null) {
						badgeView.setImageDrawable(customIcon);
					} else {
						badgeView.setImageDrawable(activeIcon);
					}
				} else {
					if (customIcon != null) {
						badgeView.setImageDrawable(customIcon);
					} else {
						badgeView.setImageDrawable(inactiveIcon);
					}
				}
			}
		}
		
		for (int i = 0; i < starViews.length; i++) {
			Drawable star = i < starCount ? filledStar : emptyStar;
			starViews[i].setImageDrawable(star);
		}
	}

	public Context getContext() {
		return context;
	}

	public void hide() {
		panel.setVisibility(View.GONE);
	}

	public void onCancelClick(View v) {
		// Hidden before the listener runs, so the listener can show the panel again.
		hide();
		if (listener != null) {
			listener.onCancel();
		}
	}

	public void onConfirmClick(View v) {
		hide();
		if (listener != null) {
			listener.onConfirm();
		}
	}
	
	public void setMessage(String message) {
		this.message = message;
		if (titleView != null) {
			titleView.setText(this.message);
		}
	}

	public void setListener(ResultListener listener) {
		this.listener = listener;
	}
	
	public void setStarCount(int starCount) {
		this.starCount = starCount;
	}
	
	/**
	 * nextEnabled controls the cancel button, shown only when both flags are true; this does not
	 * show or hide the panel.
	 */
	public void setState(boolean won, boolean nextEnabled, Drawable customIcon) {
		this.won = won;
		this.nextEnabled = nextEnabled;
		this.customIcon = customIcon;
		refreshView();
	}

	/**
	 * Sets the result icon beside the title, separate from the badge that setState draws.
	 */
	public void setIcon(Drawable drawable) {
		iconView.setImageDrawable(drawable);
	}

	public void show() {
		panel.setVisibility(View.VISIBLE);
	}
	
}
