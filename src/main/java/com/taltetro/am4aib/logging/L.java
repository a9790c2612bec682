/*
 * Static helpers that write debug log lines and show toasts; each toast helper does nothing when
 * given a null context.
 */
package com.taltetro.am4aib.logging;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

public class L {

	public static void m(String out) {
		// Concatenating with "" turns a null message into the text "null" instead of throwing, the
		// same as in every toast helper below.
		Log.d("AMApp: ", "" + out);
	}

	/**
	 * Short toast; T below is the same with LENGTH_LONG.
	 */
	public static void t(Context context, String out) {
		if(context == null){
			return;
		}
		Toast.makeText(context,"" + out,Toast.LENGTH_SHORT).show();
	}

	public static void T(Context ctx, String out) {
		if(ctx == null){
			return;
		}
		Toast.makeText(ctx,""+out,Toast.LENGTH_LONG).show();
	}

	/**
	 * ET, ST and WT all show the same long toast of the message. A text toast has no view when
	 * the app targets Android 11 or later.
	 */
	public static void ET(Context context, String out) {
		if(context == null){
			return;
		}
		Toast toast = Toast.makeText(context,""+out,Toast.LENGTH_LONG);
		TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
		toast.show();
	}
	
	public static void ST(Context context, String out) {
		if(context == null){
			return;
		}
		Toast toast = Toast.makeText(context,""+out,Toast.LENGTH_LONG);
		TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
		toast.show();
	}
	
	public static void WT(Context context, String out) {
		if(context == null){
			return;
		}
		Toast toast = Toast.makeText(context,""+out,Toast.LENGTH_LONG);
		TextView v = toast.getView() == null ? null : toast.getView().findViewById(android.R.id.message);
		toast.show();
	}

}
