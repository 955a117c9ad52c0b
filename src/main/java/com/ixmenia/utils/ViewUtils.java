/*
 * Static helpers for views: unit conversion, badges, the status bar, a list measured to its full
 * height, and height animations. collapse and expand both animate by rewriting layoutParams.height
 * on each frame and calling requestLayout over ANIMATION_DURATION ms. expand measures its target
 * height first, while collapse starts from the height the view was last measured at. setMenuBadge
 * reuses setBadgeNumber for its count.
 */
package com.ixmenia.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixmenia.api.image.ImageManager;
import com.ixmenia.api.image.ImageViewCallback;
import com.ixmenia.snake.R;
import com.ixmenia.snake.entities.User;

public class ViewUtils {
	/**
	 * Length of collapse and expand, in ms.
	 */
	private static final int ANIMATION_DURATION = 300;

	/** Rounded to the nearest pixel, e.g. 4.5dp at density 3 gives 14. */
	public static int dpToPx(Context context, float dp) {
		// Adding 0.5 before the int cast rounds to nearest, since the cast alone truncates.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The default figure shows until the user's own loads; a user without one keeps it. */
	public static void setUserFigure(User user, ImageView imageView) {
		// Set first so the view does not keep an earlier image while the load runs.
		imageView.setImageResource(R.mipmap.person_figure);
		ImageManager.instance.loadImage(user.figure, new ImageViewCallback(imageView));
	}

	/** A count above 0 is shown as it is; 0 or less hides the badge. */
	public static void setBadgeNumber(TextView badgeView, int count) {
		if (count > 0) {
			badgeView.setText(String.valueOf(count));
			badgeView.setVisibility(View.VISIBLE);
		} else {
			badgeView.setVisibility(View.GONE);
		}
	}

	/** Disables the group and every view inside it. */
	public static void disableRecursive(ViewGroup group) {
		group.setEnabled(false);
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Child groups recurse, so views at any depth are disabled; nothing here enables them
			// again.
			if (child instanceof ViewGroup) {
				disableRecursive((ViewGroup) child);
			} else {
				child.setEnabled(false);
			}
		}
	}

	/** Lets the content draw under a see-through status bar (KitKat on). */
	public static void setTransparentStatusBar(Activity activity) {
		Window window = activity.getWindow();
		// Lollipop and later: clears the translucent flag, which would keep the system's shaded
		// bar, lets the window draw the bar background, makes it transparent, and lays the content
		// out behind it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.TRANSPARENT);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
	}

	/**
	 * Gives the item the badge action view: its icon image shows iconRes, and the number badge
	 * shows count (hidden at 0).
	 */
	public static void setMenuBadge(MenuItem item, int iconRes, int count) {
		// Replaces any action view the item had before.
		item.setActionView(R.layout.actionview_overflow_badge);
		View actionView = item.getActionView();
		// The action view's label shows the item's icon and title.
		TextView label = (TextView) actionView.findViewById(R.id.tv_menu_text);
		label.setText(item.getTitle());
		label.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
		// The dot-only badge is always hidden; only the number badge is used.
		actionView.findViewById(R.id.iv_badge_no_number).setVisibility(View.GONE);
		setBadgeNumber((TextView) actionView.findViewById(R.id.tv_badge_number), count);
	}

	/** Sizes a list to all of its rows, for a list that sits inside another scrolling view. */
	public static void setListViewHeight(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		// Before layout the list's width is 0, so its rows are measured with no width limit.
		int widthSpec = listView.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int height = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// getView is called without a convertView, so a fresh row is built for every position.
			View row = adapter.getView(i, null, listView);
			// Rows without layout params get match_parent width and wrap_content height before
			// they are measured.
			if (row.getLayoutParams() == null) {
				row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			row.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			height += row.getMeasuredHeight();
		}
		// n rows have n - 1 dividers; e.g. 3 rows of 40px with 1px dividers give 122px, before
		// padding.
		if (adapter.getCount() > 1) {
			height += listView.getDividerHeight() * (adapter.getCount() - 1);
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Padding is added because the row sum covers only the content.
		params.height = height + listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
	}

	/** Shrinks the view's height to 0, then hides it (GONE). */
	public static void collapse(final View view, Animation.AnimationListener listener) {
		// Read once at the start, so the view must already have been measured.
		final int initialHeight = view.getMeasuredHeight();
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the view is hidden instead of being left at height 0.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
				} else {
					// Halfway through, a 200px view is 200 - 100 = 100px tall.
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				// Tells the animation framework that the layout changes on each frame.
				return true;
			}
		};
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}

	/** Shows the view and grows its height from 0 to its content's, ending at wrap_content. */
	public static void expand(final View view, Animation.AnimationListener listener) {
		View parent = (View) view.getParent();
		// Without a parent that has been laid out, the view is measured with no width limit.
		int widthSpec = parent != null && parent.getWidth() > 0
				? View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = view.getMeasuredHeight();
		// Height 0 is set before VISIBLE, so the full view never shows before the first frame.
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Ends at WRAP_CONTENT rather than the measured number, so the view still resizes
				// if its content changes later; e.g. a targetHeight of 300 at time 0.5 gives 150.
				view.getLayoutParams().height = interpolatedTime == 1
						? ViewGroup.LayoutParams.WRAP_CONTENT
						: (int) (targetHeight * interpolatedTime);
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(listener);
		view.startAnimation(animation);
	}
}
