package com.smart.base;

/**
 * Holds the listener of the bottom panels of the task editor.
 */
public class PanelHelper {

	/** Told when a panel closes. */
	public interface OnCloseListener {
		void onClose();
	}
}
