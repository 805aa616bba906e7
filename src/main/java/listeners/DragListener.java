/*
 * Callback pair for a bookmark row's drag, given the row's view at its start and end.
 */
package listeners;

import android.view.View;

/**
 * Told when a row of the bookmark list starts and stops being dragged.
 */
public interface DragListener {

	void onDragStarted(View primaryDragView);

	void onDragEnded(View primaryDraggedView);
}
