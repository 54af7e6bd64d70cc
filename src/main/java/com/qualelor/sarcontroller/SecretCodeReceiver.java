/*
 * Opens MainActivity when a broadcast arrives whose data URI authority is 3332. NEW_TASK is needed
 * because a receiver's context has no activity task, and CLEAR_TOP brings an existing MainActivity
 * forward instead of stacking another.
 */
package com.qualelor.sarcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class SecretCodeReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    String secretCode = intent.getData().getAuthority();
    Log.d("SecretCodeReceiver", secretCode);
    if ("3332".equals(secretCode)) {
      Intent launchIntent = new Intent();
      launchIntent.setClass(context, MainActivity.class);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TOP
          | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
      context.startActivity(launchIntent);
    }
  }

}
