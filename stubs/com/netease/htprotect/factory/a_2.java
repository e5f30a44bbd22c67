// Stand-in for the protection SDK's touch reporter, whose native core and server are not to be had
// here: it writes one log line with the values com.netease.htprotect.b hands it.
package com.netease.htprotect.factory;

import android.content.Context;
import android.util.Log;

public class a_2 {
    public void a(Context context, String timestamp, int action, int orientation, int toolType,
                  int screenWidth, int screenHeight, float x, float y) {
        Log.i("a_2", timestamp + " " + action + " " + orientation + " " + toolType + " "
                + screenWidth + " " + screenHeight + " " + x + " " + y);
    }
}
