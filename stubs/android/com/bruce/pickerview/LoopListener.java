/*
 * Stand-in for com.bruce.pickerview.LoopListener of the picker-view library brucetoo/PickView
 * (pre-1.2 API, as the app's modified copy used it); that library is served by no registry.
 * Only the member the app calls.
 */
package com.bruce.pickerview;

public interface LoopListener {
	// Called when the wheel comes to rest on an item (index into the array list).
	void onItemSelect(int item);
}
