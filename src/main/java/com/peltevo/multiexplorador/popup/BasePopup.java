/*
 * Wraps a PopupWindow that a subclass fills through setContentView and sets up with prepareAndShow
 * before showing it itself. The constructor creates the window and adds a touch interceptor that
 * closes it on outside taps. prepareAndShow needs a content view, runs the onPrepare hook, then
 * applies size, background and touch settings.
 */
package com.peltevo.multiexplorador.popup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

class BasePopup {

    private Context context;

    private Drawable background = null;
    PopupWindow window;
    View contentView;

    WindowManager windowManager;

    BasePopup(Context context) {
	try {
	    this.context = context;
	    window = new PopupWindow(context);

	    window.setTouchInterceptor(new OutsideTouchListener(this));
	    windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	} catch (Exception e) {
	}
    }

    public void dismiss() {
	if (window != null) {
	    window.dismiss();
	}
    }

    void setContentView(View contentView) {

	this.contentView = contentView;

	if (window != null) {
	    window.setContentView(contentView);
	}
    }

    void onPrepare() {
    }

    void prepareAndShow(int width) {

	if (contentView == null) {
	    throw new IllegalStateException("setContentView was not called with a view to display.");
	}

	onPrepare();

	if (window != null) {

	    // With no background set, an empty BitmapDrawable is used so the window still has a
	    // non-null background.
	    if (background == null) {
		window.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (String) null));
	    } else {
		window.setBackgroundDrawable(background);
	    }

	    window.setWidth(width);
	    window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
	    window.setTouchable(true);
	    window.setFocusable(true);
	    window.setOutsideTouchable(true);

	    window.setContentView(contentView);
	}
    }

    /**
     * Subclasses may override this; here it only closes the window.
     */
    protected void onDismiss() {
	dismiss();
    }
}
