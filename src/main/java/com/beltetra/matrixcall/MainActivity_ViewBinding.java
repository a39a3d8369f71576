/*
 * Binds MainActivity's settings and rmk buttons, the mute image, the ViewPager main_fragment and
 * the lbl_main_symbol label to views found under the decor view or a supplied root, and clears all
 * five in unbind. The one-argument constructor binds from the activity's own window, and the
 * two-argument one lets any root view serve as the source.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  public MainActivity_ViewBinding(MainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an id is missing or its view has another type, so the
    // layout must provide all five views.
    target.btn_settings = Utils.findRequiredViewAsType(source, R.id.main_btn_settings, "field 'btn_settings'", Button.class);
    target.btn_rmk = Utils.findRequiredViewAsType(source, R.id.main_btn_rmk, "field 'btn_rmk'", Button.class);
    target.img_mute = Utils.findRequiredViewAsType(source, R.id.img_mute, "field 'img_mute'", ImageView.class);
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.main_fragment, "field 'fragmentContainer'", ViewPager.class);
    target.lbl_main_symbol = Utils.findRequiredViewAsType(source, R.id.lbl_main_symbol, "field 'lbl_main_symbol'", TextView.class);
  }

  @Override
  public void unbind() {
    MainActivity target = this.target;
    // Clearing target first makes a repeated unbind throw instead of nulling the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btn_settings = null;
    target.btn_rmk = null;
    target.img_mute = null;
    target.fragmentContainer = null;
    target.lbl_main_symbol = null;
  }
}
