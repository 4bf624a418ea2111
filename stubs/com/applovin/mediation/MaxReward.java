// Stand-in for AppLovin MAX's reward handed to onUserRewarded (the callers read nothing from it).
package com.applovin.mediation;

public class MaxReward {
}
