// Stand-in for the othershe GroupIndexLib library (not served): what SideBar reports.
package com.othershe.groupindexlib.listener;

public interface OnSideBarTouchListener {
    void onTouch(String touchWord, int firstPosition);

    void onTouchEnd();
}
