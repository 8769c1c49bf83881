package com.calvanex.display;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: the diagnostics shown and copied hide every pairing code (LAN, secure login, relay
 * invitation) as a whole and keep the rest of the text.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsRedactionRuleTest {
    @Test public void pairingCodesAreHiddenWholeAndTheRestKept() throws Exception {
        Method redact = MainActivity.class.getDeclaredMethod("redactPairingPayload", String.class);
        redact.setAccessible(true);
        String text = "连接状态：XHLAN1.eyJ2Ijox-_.a 后\n通道=OD1.ab+/=\nXHPAIR1.x.SL1.y9 SL1.Zz=\nXHLAN1 无码";
        assertEquals("连接状态：[配对信息已隐藏] 后\n通道=[配对信息已隐藏]\n[配对信息已隐藏] [配对信息已隐藏]\nXHLAN1 无码",
                redact.invoke(null, text));
    }
}
