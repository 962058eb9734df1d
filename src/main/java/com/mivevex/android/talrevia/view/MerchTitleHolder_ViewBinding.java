/*
 * Looks up a merch title holder's container and four text views by id in the given root view and
 * assigns them to the holder's fields. unbind nulls those fields and fails if it is called a
 * second time.
 */
package com.mivevex.android.talrevia.view;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.mivevex.android.R;

public class MerchTitleHolder_ViewBinding implements Unbinder {
    private MerchTitleHolder target;

    public MerchTitleHolder_ViewBinding(MerchTitleHolder target, View source) {
        this.target = target;

        // The container is bound as a plain View with no type cast. Every lookup here is required,
        // so a layout missing any of these ids fails at bind time.
        target.mContainer = Utils.findRequiredView(source, R.id.container, "field 'mContainer'");
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TextView.class);
        target.mSubtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'mSubtitle'", TextView.class);
        target.mDetails = Utils.findRequiredViewAsType(source, R.id.details, "field 'mDetails'", TextView.class);
        target.mExclusiveLabel = Utils.findRequiredViewAsType(source, R.id.exclusive_label, "field 'mExclusiveLabel'", TextView.class);
    }

    public void unbind() {
        MerchTitleHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mContainer = null;
        target.mTitle = null;
        target.mSubtitle = null;
        target.mDetails = null;
        target.mExclusiveLabel = null;
    }
}
