// Stand-in for SafeDK's network pass-through wrapper: answers the connection's own response code.
package com.safedk.android.internal.partials;

import java.io.IOException;
import java.net.HttpURLConnection;

public class Cocos2DNetworkBridge {

    public static int httpUrlConnectionGetResponseCode(HttpURLConnection connection) throws IOException {
        return connection.getResponseCode();
    }
}
