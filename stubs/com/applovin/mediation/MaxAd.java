// Stand-in for AppLovin MAX's ad handed to the listeners (the callers read nothing from it).
package com.applovin.mediation;

public class MaxAd {
}
