package listeners;

/**
 * Marks the receiver of row selection events of the bookmark list.
 */
public interface ItemSelectionCallback {
}
