/*
 * Shows the message as a short toast in one call.
 */
package in.priberex.rider.utils;

import android.content.Context;
import android.widget.Toast;

public class FireToast {

	public static void makeToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
