// Stand-in for the Flurry SDK's performance metric flags (only ALL is used; the value is
// just a flag the Builder keeps and logs).
package com.flurry.android;

public class FlurryPerformance {

    public static final int ALL = 1;
}
