// Stand-in for codechimp's AppRater (not served): app_launched counts the app's launches and keeps the first launch
// time in SharedPreferences "apprater". No rating prompt is shown here (it would send the user to a store).
package org.codechimp.apprater;

import android.content.Context;
import android.content.SharedPreferences;

public class AppRater {

    private static final String PREFS = "apprater";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String FIRST_LAUNCH = "date_firstlaunch";

    private AppRater() {
    }

    public static void app_launched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAUNCH_COUNT, prefs.getLong(LAUNCH_COUNT, 0) + 1);
        if (prefs.getLong(FIRST_LAUNCH, 0) == 0) {
            editor.putLong(FIRST_LAUNCH, System.currentTimeMillis());
        }
        editor.apply();
    }
}
