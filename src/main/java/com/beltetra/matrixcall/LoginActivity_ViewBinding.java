/*
 * Binds LoginActivity's four TextView fields (phone, call-me, network-settings and version labels)
 * to their layout views under the decor view or a given root, and clears them in unbind. The login
 * button is not bound here, because LoginActivity looks it up itself with findViewById.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  public LoginActivity_ViewBinding(LoginActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // Each lookup throws if its view is missing or is not a TextView, so binding stops at the
    // first absent id.
    target.txt_phone = Utils.findRequiredViewAsType(source, R.id.login_txt_phone, "field 'txt_phone'", TextView.class);
    target.txt_callme = Utils.findRequiredViewAsType(source, R.id.txt_callme, "field 'txt_callme'", TextView.class);
    target.txt_net_settings = Utils.findRequiredViewAsType(source, R.id.txt_net_settings, "field 'txt_net_settings'", TextView.class);
    target.txt_version = Utils.findRequiredViewAsType(source, R.id.txt_version, "field 'txt_version'", TextView.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // A second unbind call throws because the target was already set to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txt_phone = null;
    target.txt_callme = null;
    target.txt_net_settings = null;
    target.txt_version = null;
  }
}
