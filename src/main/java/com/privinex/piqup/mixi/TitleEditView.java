/*
 * A LinearLayout that also acts as its own click listener; both constructors, the plain one and
 * the one used for XML inflation with attributes, call initialize after the superclass setup.
 */
package com.privinex.piqup.mixi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class TitleEditView extends LinearLayout implements View.OnClickListener {


    public TitleEditView(Context context) {
        super(context);
        this.initialize(context);
    }


    public TitleEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.initialize(context);
    }

    // 初期化
    public void initialize(Context context) {

    }
    // クリックリスナー
    public void onClick(View v) {

    }


}
