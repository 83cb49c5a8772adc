/*
 * Common base for the test-call screens. It places an end-call control in a ViewStub, using either
 * the slide layout or the button layout depending on CallFeatures. The two public setup methods
 * differ only in which set of stub, title and hint view ids they take from ImsTypeHolder.
 */
package com.garrebex.voip.android.com050plus.setting;

import app.dialer.ActionCallback;
import app.dialer.CallControl;
import app.dialer.CallFeatures;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.garrebex.voip.android.client.SlideEndCallButton;
import com.altaria.android.ims.call.ImsTypeHolder;

/**
 * テスト発信機能の画面(着信テスト)とコネクト済み通話画面(発信テスト/再発信テスト)の共通基底クラス
 *
 */
public abstract class BasicTestCallActivity extends BasicOssActivity {
    protected void setupAltEndCallView(ActionCallback callBack){
        setupEndCallView(ImsTypeHolder.viewIds.getAltEndCallStubId(), ImsTypeHolder.viewIds.getAltEndCallTitleId(),
                ImsTypeHolder.viewIds.getAltSlideHintLabelId(), ImsTypeHolder.viewIds.getAltSlideHintImageId(),
                callBack);
    }

    protected void setupDefaultEndCallView(ActionCallback callBack){
        setupEndCallView(ImsTypeHolder.viewIds.getEndCallStubId(), ImsTypeHolder.viewIds.getEndCallTitleId(),
                ImsTypeHolder.viewIds.getSlideHintLabelId(), ImsTypeHolder.viewIds.getSlideHintImageId(),
                callBack);
    }

    private void setupEndCallView(int layout, int buttonId, int layoutSlideHintid, int imgSlideHintid, final ActionCallback callBack){
        // The same flag picks the layout and later decides whether the control is treated as a
        // SlideEndCallButton.
        boolean isSlideEnable = CallFeatures.isEnabled(this);
        int layoutId = isSlideEnable ?
                ImsTypeHolder.layouts.getSlideEndCallLayoutId() :
                ImsTypeHolder.layouts.getEndCallLayoutId();
        /* finish my calling */
        final ViewStub vewnFinishCall = (ViewStub) findViewById(layout);
        vewnFinishCall.setLayoutResource(layoutId);
        vewnFinishCall.inflate();
        // The control is looked up by the stub's id after inflation. The inflated root must carry
        // that id and be a CallControl, and in slide mode a SlideEndCallButton.
        CallControl callControl = (CallControl)findViewById(layout);
        callControl.setOnEndCallListener(callBack);
        if(isSlideEnable){
            // In slide mode the text hint is hidden and the image hint is shown. Any hint or title
            // view missing from the layout is skipped.
            View labelSlide = findViewById(layoutSlideHintid);
            if(labelSlide!=null) labelSlide.setVisibility(View.GONE);
            View imgSlideId = findViewById(imgSlideHintid);
            if(imgSlideId!=null) imgSlideId.setVisibility(View.VISIBLE);
            SlideEndCallButton slideCallControl = (SlideEndCallButton)callControl;
            TextView titleView = (TextView)findViewById(buttonId);
            if(titleView!=null) slideCallControl.setTitleView(titleView);
        }
    }



}
