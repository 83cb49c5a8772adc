/*
 * Button that, when clicked, first disables a caller-supplied group of related views and then runs
 * the listener set on it. setOnClickListener stores the listener and installs a ClickForwarder in
 * its place, and enableRelatedButtons turns the group back on.
 */
package com.garrebex.voip.android.com050plus.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import java.util.List;

public class OssButton extends Button {

    /** 関連ボタンを無効化してから登録済みのリスナーへ通知する */
    private class ClickForwarder implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The group is disabled before the stored listener runs, and it is disabled even when
            // the stored listener is null.
            OssButton.this.disableRelatedButtons();
            if (clickListener != null) {
                clickListener.onClick(v);
            }
        }
    }

    private View.OnClickListener clickListener;
    private List<View> relatedButtons;

    public OssButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public OssButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void disableRelatedButtons() {
        // A null list, the default until setRelatedButtons is called, makes this a no-op.
        if (relatedButtons != null) {
            for (View button : relatedButtons) {
                button.setEnabled(false);
            }
        }
    }

    public void enableRelatedButtons() {
        if (relatedButtons != null) {
            for (View button : relatedButtons) {
                button.setEnabled(true);
            }
        }
    }

    public List<View> getRelatedButtons() {
        return relatedButtons;
    }

    @Override
    public void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The platform listener is always the forwarder; the latest listener passed here is the
        // one it calls.
        super.setOnClickListener(new ClickForwarder());
    }

    public void setRelatedButtons(List<View> relatedButtons) {
        // The list is kept by reference, so later changes to it change which views are toggled.
        this.relatedButtons = relatedButtons;
    }
}
