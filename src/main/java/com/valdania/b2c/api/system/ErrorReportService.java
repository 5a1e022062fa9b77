/*
 * Takes a Throwable from the KEY_STACK_TRACE extra, turns its stack trace into text, and posts it
 * as JSON, with device and build details, to a backend error-report endpoint. The server reply
 * decides what happens next. A confirmed delivery opens ErrorDialogActivity, and anything else
 * rethrows the original Throwable wrapped in a RuntimeException.
 */
package com.valdania.b2c.api.system;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.google.gson.Gson;
import com.valdania.b2c.api.Request;
import com.valdania.b2c.ui.dialog.ErrorDialogActivity;
import com.valdania.b2c.utils.DeviceInfo;
import com.valdania.to.system.v01.FeApplicationErrorTO;
import com.valdania.to.system.v01.FeApplicationTypeTO;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class ErrorReportService extends IntentService {

  public static final String KEY_STACK_TRACE = "stack_trace";

  private static final String TAG = "ErrorReportService";

  public ErrorReportService() {
    super(TAG);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Expects the extras to carry a Throwable under KEY_STACK_TRACE.
    Throwable ex = (Throwable)intent.getExtras().getSerializable(KEY_STACK_TRACE);
    Writer result = new StringWriter();
    PrintWriter printWriter = new PrintWriter(result);
    ex.printStackTrace(printWriter);
    String stackTrace = result.toString();
    printWriter.close();
    // Starts as true, so any exception caught below while building or posting the report leads to
    // the rethrow path.
    boolean isException = true;
    try {
      String deviceName = Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL;
      FeApplicationErrorTO error = new FeApplicationErrorTO();
      error.setFeApplicationType(FeApplicationTypeTO.CLIENT_ANDROID_APP);
      error.setMajorVersion(1L);
      error.setMinorVersion(9L);
      error.setDeviceName(deviceName);
      error.setException(stackTrace);
      error.setOsVersion(String.valueOf(Build.VERSION.SDK_INT));
      error.setImplementationBuild("1.9.5prod");
      error.setImei(DeviceInfo.getDeviceId());
      String url = "https://backend.example/backend-prod/rest/system/systemService/v01/reportFeApplicationError";
      String json = new Gson().toJson(error);
      // Only a reply that reads "true" after trimming, ignoring case, counts as delivered. For
      // example, " TRUE\n" clears isException, while "false" or any other body keeps it set.
      isException = !Boolean.parseBoolean(Request.postStringMethod(url, json).trim());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Rethrow the original crash when the report could not be delivered
    if (isException) {
      throw new RuntimeException(ex);
    } else {
      Intent i = new Intent(this, ErrorDialogActivity.class);
      // An activity started from a service context needs a new task.
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivity(i);
    }
  }

}
