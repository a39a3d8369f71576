/*
 * Finds NetSettingsActivity's SwipeMenuListView, add-new ImageButton and TextView by id under a
 * root view and assigns them to the activity's fields; unbind nulls all three. The one-argument
 * constructor uses the window's decor view as that root.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.baoyz.swipemenulistview.SwipeMenuListView;

public class NetSettingsActivity_ViewBinding implements Unbinder {
  private NetSettingsActivity target;

  public NetSettingsActivity_ViewBinding(NetSettingsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public NetSettingsActivity_ViewBinding(NetSettingsActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent or its view is not of the requested class,
    // naming the field in the error.
    target.list_netsettings = Utils.findRequiredViewAsType(source, R.id.list_netsettings, "field 'list_netsettings'", SwipeMenuListView.class);
    target.btn_addnew = Utils.findRequiredViewAsType(source, R.id.btn_addnew, "field 'btn_addnew'", ImageButton.class);
    target.txt_addnew = Utils.findRequiredViewAsType(source, R.id.txt_addnew, "field 'txt_addnew'", TextView.class);
  }

  @Override
  public void unbind() {
    NetSettingsActivity target = this.target;
    // target is nulled on the first unbind, so calling unbind again throws rather than silently
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list_netsettings = null;
    target.btn_addnew = null;
    target.txt_addnew = null;
  }
}
