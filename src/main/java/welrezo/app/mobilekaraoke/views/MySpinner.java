package welrezo.app.mobilekaraoke.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * A Spinner that knows whether its popup is open, so a listener can tell a user's choice from a
 * setSelection() call. A suppressed spinner lets its listener skip one selection.
 */
public class MySpinner extends Spinner {

    private boolean popupOpen = false;
    private boolean suppressed = false;

    public MySpinner(Context context) {
        super(context);
    }

    public MySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        popupOpen = true;
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The window gets its focus back when the popup closes; the choice made in it is
        // delivered first.
        if (popupOpen && hasWindowFocus) {
            post(new Runnable() {
                @Override
                public void run() {
                    popupOpen = false;
                }
            });
        }
    }

    public boolean isPopupOpen() {
        return popupOpen;
    }

    public boolean isSuppressed() {
        return suppressed;
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }
}
