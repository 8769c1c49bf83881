package com.tencent.mm.opensdk.a;

import java.util.List;

// 支付事件上报接口
public interface a {
	// immediate 为 true 时立即发送, 否则先入缓冲
	void a(List<f> events, boolean immediate);

	// 发送缓冲中的事件
	void flush();
}
