/*
 * Finds the five views of UserSettingActivity by id, assigns them to its fields, and clears them
 * again on unbind.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class UserSettingActivity_ViewBinding implements Unbinder {
  private UserSettingActivity target;

  @UiThread
  public UserSettingActivity_ViewBinding(UserSettingActivity target) {
    // Without an explicit root view, the lookup searches the activity's whole window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserSettingActivity_ViewBinding(UserSettingActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type; the
    // quoted field name goes into that error.
    target.txt_main = Utils.findRequiredViewAsType(source, R.id.txt_main, "field 'txt_main'", TextView.class);
    target.txt_child = Utils.findRequiredViewAsType(source, R.id.txt_child, "field 'txt_child'", TextView.class);
    target.img_main = Utils.findRequiredViewAsType(source, R.id.img_main, "field 'img_main'", ImageView.class);
    target.img_child = Utils.findRequiredViewAsType(source, R.id.img_child, "field 'img_child'", ImageView.class);
    target.btn_change_user = Utils.findRequiredViewAsType(source, R.id.btn_change_user, "field 'btn_change_user'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UserSettingActivity target = this.target;
    // A second unbind throws; the target is cleared before the fields so that rule holds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txt_main = null;
    target.txt_child = null;
    target.img_main = null;
    target.img_child = null;
    target.btn_change_user = null;
  }
}
