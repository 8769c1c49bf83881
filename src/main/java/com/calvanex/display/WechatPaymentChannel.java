/*
 * Turns a product's payment type and limits into a WeChat channel state; NONE stays NONE while
 * refreshing or after a network error, other states become CHECKING or CLOSED.
 */
package com.calvanex.display;

enum WechatPaymentChannel {
  CHECKING,
  NONE,
  CLOSED,
  READY;
  static final int MAX_GB = 21_474_836;

  static WechatPaymentChannel fromProduct(String type, boolean classicEnabled, int gb, int price) {
    if ("none".equals(type)) {
      return NONE;
    }
    // An empty type counts as wechat; price 99 instead of 100 gives CLOSED.
    if (("wechat".equals(type) || type.isEmpty()) && classicEnabled
        && gb >= 10 && gb <= MAX_GB && price == 100) {
      return READY;
    }
    return CLOSED;
  }

  WechatPaymentChannel whileRefreshing() {
    return this == NONE ? NONE : CHECKING;
  }

  WechatPaymentChannel afterNetworkError() {
    return this == NONE ? NONE : CLOSED;
  }

  boolean showsWechat() {
    return this != NONE;
  }

  boolean canPay() {
    return this == READY;
  }
}
