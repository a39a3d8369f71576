/*
 * Finds MemberActivity's remove-all ImageButton and TextView by id under a root view and assigns
 * them to the activity's fields; unbind nulls them again. The one-argument constructor uses the
 * window's decor view as that root.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MemberActivity_ViewBinding implements Unbinder {
  private MemberActivity target;

  public MemberActivity_ViewBinding(MemberActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MemberActivity_ViewBinding(MemberActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing from the layout or has a different view
    // type, naming the field in the message.
    target.btn_removeall = Utils.findRequiredViewAsType(source, R.id.btn_removeall, "field 'btn_removeall'", ImageButton.class);
    target.txt_removeall = Utils.findRequiredViewAsType(source, R.id.txt_removeall, "field 'txt_removeall'", TextView.class);
  }

  @Override
  public void unbind() {
    MemberActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws instead of clearing the fields
    // twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_removeall = null;
    target.txt_removeall = null;
  }
}
