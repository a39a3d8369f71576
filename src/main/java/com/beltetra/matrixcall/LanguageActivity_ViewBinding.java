/*
 * Binds LanguageActivity's list_language field to the ListView R.id.list_language under the decor
 * view or a given root, and nulls it in unbind, which throws if called twice.
 */
package com.beltetra.matrixcall;

import android.view.View;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LanguageActivity_ViewBinding implements Unbinder {
  private LanguageActivity target;

  public LanguageActivity_ViewBinding(LanguageActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public LanguageActivity_ViewBinding(LanguageActivity target, View source) {
    this.target = target;

    // Throws when the layout lacks this view or the view is not a ListView.
    target.list_language = Utils.findRequiredViewAsType(source, R.id.list_language, "field 'list_language'", ListView.class);
  }

  @Override
  public void unbind() {
    LanguageActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list_language = null;
  }
}
