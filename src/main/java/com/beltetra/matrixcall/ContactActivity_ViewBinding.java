/*
 * Binds the ContactActivity view fields to their views by id and clears them again on unbind; it
 * is the binding class used by ButterKnife.bind in ContactActivity.onCreate.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ContactActivity_ViewBinding implements Unbinder {
    private ContactActivity target;

    /**
     * The window's decor view is the search root, so setContentView must already have run, as it
     * does in onCreate.
     */
    public ContactActivity_ViewBinding(ContactActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Each lookup throws an exception naming the field when the id is missing or the view is of
     * another type.
     */
    public ContactActivity_ViewBinding(ContactActivity target, View source) {
        this.target = target;

        target.btn_addnew = Utils.findRequiredViewAsType(source, R.id.btn_addnew, "field 'btn_addnew'", ImageButton.class);
        target.txt_addnew = Utils.findRequiredViewAsType(source, R.id.txt_addnew, "field 'txt_addnew'", TextView.class);
        target.chk_selall = Utils.findRequiredViewAsType(source, R.id.chk_selall, "field 'chk_selall'", CheckBox.class);
        target.txt_selectall = Utils.findRequiredViewAsType(source, R.id.txt_selectall, "field 'txt_selectall'", TextView.class);
        target.search_keyword = Utils.findRequiredViewAsType(source, R.id.txt_keyword, "field 'search_keyword'", SearchView.class);
    }

    @Override
    public void unbind() {
        ContactActivity target = this.target;
        // A second unbind throws; the first one clears target and then sets every bound field to
        // null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btn_addnew = null;

        target.txt_addnew = null;
        target.chk_selall = null;
        target.txt_selectall = null;
        target.search_keyword = null;
    }
}
