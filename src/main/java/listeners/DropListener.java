/*
 * Single callback reporting a dropped row's start and end positions.
 */
package listeners;

/**
 * Told when a dragged row is dropped: from and to are list positions.
 */
public interface DropListener {

	void onDrop(int from, int to);
}
