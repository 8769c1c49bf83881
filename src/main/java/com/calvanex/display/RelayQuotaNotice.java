/*
 * Turns the account's reported relay balance into warning dialogs. balance extracts bytes from a
 * server object, or -1 when unknown. crossedLevel compares the previously stored balance with the
 * new one against 0, 5, 20, 200 and 500 MB. observe stores the latest balance per account id in
 * SharedPreferences, closes the exhausted relay at zero, and shows a dialog for a newly crossed
 * level, replacing any open one.
 */
package com.calvanex.display;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class RelayQuotaNotice {
   private static final long MB = 1000000L;
   private static final int[] LEVELS_MB = new int[]{0, 5, 20, 200, 500};
   static final long REFRESH_MS = 5000L;

   private RelayQuotaNotice() {
   }

   static long balance(JSONObject object) {
      if (object.optBoolean("metering_available") && !object.isNull("balance_bytes")) {
         // Long.MIN_VALUE marks a missing or non-numeric balance, which becomes -1; negative
         // balances clamp to 0.
         long balance = object.optLong("balance_bytes", Long.MIN_VALUE);
         if (balance == Long.MIN_VALUE) {
            balance = -1L;
         } else {
            balance = Math.max(0L, balance);
         }

         return balance;
      } else {
         return -1L;
      }
   }

   static int crossedLevel(long previous, long current) {
      // Checked lowest level first, so a drop past several thresholds reports the lowest. Example:
      // previous 600,000,000 and current 3,000,000 fails at 0 and returns 5. Level 0 also fires
      // when no balance was stored yet (-1) and the current one is 0.
      for(int level : LEVELS_MB) {
         long threshold = (long)level * MB;
         if (current <= threshold && (previous > threshold || level == 0 && previous < 0L)) {
            return level;
         }
      }

      return -1;
   }

   static AlertDialog observe(Activity activity, ProductAccount account, long generation, long accountId, long balance, AlertDialog dialog, boolean english) {
      // Ignored when the balance is unknown, the account id is not positive, the generation is
      // stale, or the activity is finishing or destroyed.
      if (balance >= 0L && accountId > 0L && generation == account.accountGeneration() && !activity.isFinishing() && !activity.isDestroyed()) {
         if (balance == 0L) {
            SessionOwner.closeExhaustedRelay(account, generation);
         }

         SharedPreferences preferences = activity.getSharedPreferences("relay-quota", 0);
         String key = "balance-" + accountId;
         long previous = preferences.getLong(key, -1L);
         int level = crossedLevel(previous, balance);
         // Writes only when the stored value differs, so repeated refreshes with the same balance
         // cause no writes.
         if (preferences.getLong(key, -1L) != balance) {
            preferences.edit().putLong(key, balance).apply();
         }

         if (level >= 0) {
            if (dialog != null) {
               dialog.dismiss();
            }

            String title;
            String message;
            if (level == 0) {
               title = english ? "Relay data balance exhausted" : "中继流量余额已用尽";
               message = english ? "Contact the administrator to add relay data before using a relay connection again." : "请联系管理员补充中继流量后再使用中继连接。";
            } else {
               title = english ? "Low relay data balance" : "中继流量余额不足";
               message = english ? "Your relay balance has reached " + level + " MB or less. Contact the administrator to add data." : "中继流量余额已降至 " + level + " MB 或以下，请联系管理员补充流量。";
            }

            return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(english ? "OK" : "知道了", null).show();
         }
      }

      // Without a newly crossed level, the caller's existing dialog is returned unchanged.
      return dialog;
   }
}
