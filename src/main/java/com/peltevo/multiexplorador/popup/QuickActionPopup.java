/*
 * Shows a themed list of action rows in a popup whose arrow points at an anchor view. The
 * constructor inflates the layout and caches its rows container, arrows and frames; addItem
 * appends one clickable row per QuickActionItem, and show sizes, places and animates the window.
 * Row indices from addItem match positions in items, which ItemClickHandler uses for lookup. The
 * dismissing flag, cleared on each show and set by a row click, keeps onDismiss from notifying the
 * dismiss listener for click-driven closes.
 */
package com.peltevo.multiexplorador.popup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.peltevo.multiexplorador.R;

import java.util.ArrayList;
import java.util.List;

/**
 * QuickActionPopup class is a popup window used to displays all menu
 * items on tracks.
 * 
 */
@SuppressLint("NewApi")
public class QuickActionPopup extends BasePopup implements
		PopupWindow.OnDismissListener {

	/**
	 * Each popup keeps its own width and theme, set before its layout is inflated.
	 */
	private String theme = null;
	
	/**
	 * Width in pixels used for the window, every row and the content measurement.
	 */
	private int popupWidth = 0;

	private final List<QuickActionItem> items = new ArrayList<QuickActionItem>();
	private final LayoutInflater inflater;

	private final boolean animated;

	private ViewGroup tracks;
	private final Animation animation;
	private ImageView arrowUp;
	private ImageView arrowDown;
	private FrameLayout header;
	private FrameLayout footer;

	ItemSelectedListener listener;
	private int arrowPosition;
	/**
	 * Count of rows added so far, which is also the next row's index.
	 */
	private int itemCount;

	private DismissListener dismissListener;

	boolean dismissing;

	/**
	 * Creates the popup with the given item width and theme name.
	 *
	 * @param context
	 *            Context
	 */
	public QuickActionPopup(Context context,int width, String theme) {
		super(context);
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		animation = AnimationUtils.loadAnimation(context, R.anim.rail);
		assert animation != null;
		animation.setInterpolator(new PopupInterpolator(this));

		this.popupWidth = width;
		this.theme = theme;
		// Needs popupWidth set first, since the inflated content view takes it as its layout
		// width.
		inflateLayout(R.layout.popupexplorador);

		// 4: animation style chosen from the arrow position
		arrowPosition = 4;
		animated = true;

		itemCount = 0;

	}

	/**
	 * Change the location arrow
	 * 
	 * @param whichArrow
	 * @param requestedX
	 */
	private void positionArrow(int whichArrow, int requestedX) {
		// whichArrow picks the arrow to show; the other is made invisible rather than gone, so it
		// keeps its space in the layout.
		View showArrow = (whichArrow == R.id.arrow_up) ? arrowUp : arrowDown;
		View hideArrow = (whichArrow == R.id.arrow_up) ? arrowDown : arrowUp;

		int arrowWidth = arrowUp.getMeasuredWidth();

		showArrow.setVisibility(View.VISIBLE);

		ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) showArrow
				.getLayoutParams();

		assert param != null;
		// Centers the arrow on requestedX, measured from the popup's left edge; for example
		// requestedX 300 with a 40 wide arrow gives a left margin of 280.
		param.leftMargin = requestedX - arrowWidth / 2;

		hideArrow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Update the animation style in order to right points to Up or Down
	 * location.
	 * 
	 * @param screenWidth
	 * @param requestedX
	 * @param onTop
	 */
	private void updateAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {

		// Left edge of the arrow, from the same offset positionArrow uses.
		int arrowPos = requestedX - arrowUp.getMeasuredWidth() / 2;

		// 1, 2 and 3 force left, right and center animations; any value outside 1 to 4 leaves the
		// window's current animation style.
		switch (arrowPosition) {
		case 1: // left
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case 2: // right
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case 3: // center
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case 4: // automatic
			// Automatic mode splits the width in quarters: with a 1080 wide screen, 270 or less is
			// left, 271 to 809 is center, 810 or more is right.
			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4 && arrowPos < 3 * (screenWidth / 4)) {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Get QuickActionItem
	 * 
	 * @param position
	 * @return QuickActionItem
	 */
	public QuickActionItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * Set an item click listener for the popup menu.
	 * 
	 * @param listener to set
	 */
	public void setItemClickListener(ItemSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * Shows the popup menu. Popup will be automatically positioned, centered on
	 * the anchor view.
	 * 
	 * @param onTop
	 *            whether the popup is shown above the anchor
	 */
	public void show(View anchor, boolean onTop) {

		// Applies window size, background and touch settings; the window only appears at
		// showAsDropDown below.
		prepareAndShow(popupWidth);
	    
		int[] location = new int[2];

		dismissing = false;

		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ anchor.getMeasuredWidth(), location[1] + anchor.getMeasuredHeight());

		@SuppressWarnings("deprecation")
		int screenWidth = 0;
		@SuppressWarnings("deprecation")
		int screenHeight = 0;
		// Display.getSize exists from API level 13; older versions read width and height directly.
		if(Build.VERSION.SDK_INT>=13){
			Point point = new Point();
			windowManager.getDefaultDisplay().getSize(point);
			screenWidth = point.x;
			screenHeight = point.y;
		}else{
			screenWidth = windowManager.getDefaultDisplay().getWidth();
			screenHeight = windowManager.getDefaultDisplay().getHeight();
		}
		
		contentView.measure(popupWidth,
				LayoutParams.WRAP_CONTENT);

		int popupHeight = contentView.getMeasuredHeight();
		
		int requestedX = 0;
		
		int dyTop = 0;

		// Aligns the popup's right edge with the anchor's right edge, clamped at the screen's
		// left; for example anchor right 700 and width 400 give 300.
		requestedX = anchorRect.right - popupWidth;
		
		if (requestedX < 0){
			requestedX = 0;
		}
		
		// Dark theme names use the plain arrow and frame images; every other name uses the _negro
		// variants.
		if (theme.equals("oscuroHolo")  || theme.equals("oscuroHoloGris") ){
			arrowUp.setImageResource(R.drawable.quickaction_arrow_up);
			arrowDown.setImageResource(R.drawable.quickaction_arrow_down);
			header.setBackgroundResource(R.drawable.quickaction_top_frame);
			footer.setBackgroundResource(R.drawable.quickaction_bottom_frame);
		}else{
			arrowUp.setImageResource(R.drawable.quickaction_arrow_up_negro);
			arrowDown.setImageResource(R.drawable.quickaction_arrow_down_negro);
			header.setBackgroundResource(R.drawable.quickaction_top_frame_negro);
			footer.setBackgroundResource(R.drawable.quickaction_bottom_frame_negro);
		}

		// The arrow sits at the anchor's center measured from the popup's left, pointing down when
		// the popup is above; anchor center 600 with requestedX 300 puts it at 300.
		positionArrow((onTop) ? R.id.arrow_down
				: R.id.arrow_up, anchorRect.centerX() - requestedX);
		
		updateAnimationStyle(screenWidth, anchorRect.centerX() - requestedX,
				onTop);

		// Room left after the anchor's and arrow's heights; a taller popup is cut to this height
		// in both the window and the content's layout params.
		int popupWindowOfHeight = screenHeight - anchorRect.height() - arrowUp.getHeight();

		if (popupHeight > popupWindowOfHeight){
			window.setHeight(popupWindowOfHeight);
			contentView.setLayoutParams(new LayoutParams(popupWidth,popupWindowOfHeight));
		}
		
		// showAsDropDown puts the popup's left at the anchor's left, so shifting left by the width
		// difference right-aligns them; popup 400 and anchor 100 shift 300.
		int dxLeft = popupWidth - anchorRect.width();
		
		if (onTop) {
			// Above the anchor, the popup moves up by the anchor's height plus its own and the
			// arrow's, from its default place just below the anchor.
			dyTop += anchorRect.height() + popupHeight + arrowUp.getHeight();
		} else {
			dyTop += 0;
		}

		window.showAsDropDown(anchor, -dxLeft, -dyTop);

		if (animated)
			tracks.startAnimation(animation);
	}

	/**
	 * Add action item
	 * 
	 * @param action
	 *            QuickActionItem
	 */
	public void addItem(final QuickActionItem action) {

		items.add(action);

		String title = action.getTitle();
		final int actionId = action.getActionId();
		Drawable icon = action.getIcon();

		// Each row takes the popup's width and a theme-chosen background; other theme names keep
		// the layout's own background.
		View container = inflater.inflate(R.layout.popup_explorador_item, null);

		assert container != null;
		container.setLayoutParams(new LayoutParams(popupWidth,LayoutParams.WRAP_CONTENT) );
		
		if(theme.equals("luzHolo") | theme.equals("luzHoloGris")){
			container.setBackgroundResource(R.drawable.exploradorselmenu);
		}else if(theme.equals("oscuroHolo") | theme.equals("oscuroHoloGris")){
			container.setBackgroundResource(R.drawable.exploradorselectoscuro);
		}
		TextView text = (TextView) container.findViewById(R.id.tv_title);

		if (icon != null) {
			text.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		}

		if (title != null) {
			text.setText(title);
		}

		// With neither title nor icon the text view is removed from layout, leaving an empty
		// clickable row.
		if (title == null && icon == null) {
			text.setVisibility(View.GONE);
		}

		// Taken before the increment so it matches this item's index in items.
		final int index = itemCount;

		container.setOnClickListener(new ItemClickHandler(this,index, actionId));

		container.setFocusable(true);
		container.setClickable(true);

		tracks.addView(container);

		itemCount++;
	}

	/**
	 * Attach a view to contain popup menu items
	 * 
	 * @param resId
	 * 		layout resource ID
	 */
	void inflateLayout(int resId) {
		// Caches the rows container, arrows and frames that show and addItem use later.
		contentView = inflater.inflate(resId, null);

		assert contentView != null;
		tracks = (ViewGroup) contentView.findViewById(R.id.tracks);

		arrowDown = (ImageView) contentView.findViewById(R.id.arrow_down);
		arrowUp = (ImageView) contentView.findViewById(R.id.arrow_up);

		header = (FrameLayout) contentView.findViewById(R.id.header);
		footer = (FrameLayout) contentView.findViewById(R.id.footer);
		contentView.setLayoutParams(new LayoutParams(popupWidth,LayoutParams.WRAP_CONTENT));

		setContentView(contentView);
	}

	public void setArrowPosition(int position) {
		this.arrowPosition = position;
	}

	@Override
	public void onDismiss() {
		if(!dismissing && dismissListener != null){
			dismissListener.onDismissed();
		}
	}
}
