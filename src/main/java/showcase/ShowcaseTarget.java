/*
 * Wraps one of the showcase library's targets, a ViewTarget or a PointTarget chosen by the
 * constructor, and forwards getPoint to it. Callers can point at a view, a view id or a screen
 * point through one type.
 */
package showcase;

import android.app.Activity;
import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

/**
 * What a showcase points at: a view, a view of an activity by its id, or a point on the screen.
 */
public class ShowcaseTarget implements Target {

	private final Target target;

	public ShowcaseTarget(View view) {
		target = new ViewTarget(view);
	}

	public ShowcaseTarget(int viewId, Activity activity) {
		target = new ViewTarget(viewId, activity);
	}

	public ShowcaseTarget(int x, int y) {
		target = new PointTarget(x, y);
	}

	@Override
	public Point getPoint() {
		return target.getPoint();
	}
}
