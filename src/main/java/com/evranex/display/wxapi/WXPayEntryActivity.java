/*
 * Receives payment result intents on the first launch and on any later delivery to a running
 * instance. Both go through receive, which creates an SDK API object and has it dispatch the
 * intent to onReq or onResp on this activity. The object is then detached and the activity
 * finishes.
 */
package com.evranex.display.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 供第三方集成支付时使用的Activity. 通过该Activity接收微信支付的结果.
 */
public final class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getIntent holds the launch intent; intents sent to an already running instance arrive
        // through onNewIntent instead.
        this.receive(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.receive(intent);
    }
    
    private void receive(Intent intent) {
        // A fresh API object is made per intent, so nothing is shared between deliveries.
        IWXAPI api = WXAPIFactory.createWXAPI(this, null, true);
        try {
            api.handleIntent(intent, this);
        } catch (RuntimeException ignored) {
        } finally {
            api.detach();
            this.finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        // 不使用微信发起的请求.
    }

    @Override
    public void onResp(BaseResp resp) {
    }
}
