/*
 * Handles an uncaught exception by passing the throwable to ErrorReportService through the stored
 * activity. It then logs the stack trace one line per entry under the activity's class name and
 * ends the process with exit status 2.
 */
package com.valdania.b2c.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.valdania.b2c.api.system.ErrorReportService;

public class ValdaniaUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private Activity mActivity;
	
	public ValdaniaUncaughtExceptionHandler(Activity activity) {
		mActivity = activity;
	}
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		
		final Bundle b = new Bundle();
		b.putSerializable(ErrorReportService.KEY_STACK_TRACE, ex);
		
		final Intent errorService = new Intent(mActivity,ErrorReportService.class);
		errorService.putExtras(b);
		
		// System.exit below never returns, so reporting and logging must happen first.
		mActivity.startService(errorService);
		
		String stackTrace = Log.getStackTraceString(ex);
		String[] stackTraceLines = stackTrace.split("\n");
		for (String stackTraceLine : stackTraceLines) {
			Log.e(mActivity.getLocalClassName(), stackTraceLine);
		}
		
		System.exit(2);

	}

}
