/*
 * Binds HandFreeActivity's switch1 field to the view R.id.switch1, found under the window's decor
 * view or a given root, and nulls it again in unbind, which may run only once.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class HandFreeActivity_ViewBinding implements Unbinder {
  private HandFreeActivity target;

  public HandFreeActivity_ViewBinding(HandFreeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public HandFreeActivity_ViewBinding(HandFreeActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the view is missing or is not a Switch, so the layout
    // must contain it.
    target.switch1 = Utils.findRequiredViewAsType(source, R.id.switch1, "field 'switch1'", Switch.class);
  }

  @Override
  public void unbind() {
    HandFreeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.switch1 = null;
  }
}
