package com.tencent.mm.opensdk.a;

import org.json.JSONObject;

// 一条上报事件
public class f {
	private final JSONObject event;

	public f(JSONObject event){this.event = event;}

	// 事件的 JSON 内容, 可为 null
	public JSONObject b() {
		return this.event;
	}
}
