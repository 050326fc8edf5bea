package welrezo.app.mobilekaraoke.views;

import android.view.View;

/**
 * Shows views with a short fade and hides them at once.
 */
public class FadeAnimator {

    private static final long FADE_DURATION = 300L;

    public void fadeIn(View view) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION);
    }

    // Fades in only a view that is not showing yet
    public void show(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            fadeIn(view);
        }
    }

    public void hide(View view) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setVisibility(View.GONE);
    }
}
