/*
 * Connects NetSettingsDetailActivity's three text fields to their views by resource id and clears
 * them again on unbind. The one-argument constructor searches under the window's decor view.
 * ButterKnife's findRequiredViewAsType throws if a view is missing or of the wrong type.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class NetSettingsDetailActivity_ViewBinding implements Unbinder {
    private NetSettingsDetailActivity target;

    public NetSettingsDetailActivity_ViewBinding(NetSettingsDetailActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    public NetSettingsDetailActivity_ViewBinding(NetSettingsDetailActivity target, View source) {
        this.target = target;

        target.txt_ip = Utils.findRequiredViewAsType(source, R.id.netsettings_txt_ip, "field 'txt_ip'", TextView.class);
        target.txt_port = Utils.findRequiredViewAsType(source, R.id.netsettings_txt_port, "field 'txt_port'", TextView.class);
        target.txt_extra = Utils.findRequiredViewAsType(source, R.id.netsettings_txt_extra, "field 'txt_extra'", TextView.class);
    }

    @Override
    public void unbind() {
        NetSettingsDetailActivity target = this.target;
        // target is nulled on the first call, so a second unbind throws instead of clearing fields
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.txt_ip = null;
        target.txt_port = null;
        target.txt_extra = null;
    }
}
