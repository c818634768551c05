/*
 * Host callbacks for page changes and for showing or enabling share and add-edit controls.
 */
package com.synerel.ableroad.classes;

public interface MainFragmentCallbacks {
	void onPageChange(int position, boolean isLikesFlow);
	void showHideShare(boolean show);
	void showAddEdit(boolean show);
	void enableDisableAddEdit(boolean enable);
}
