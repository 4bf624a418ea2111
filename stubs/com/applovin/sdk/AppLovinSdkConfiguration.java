// Stand-in for the AppLovin SDK's configuration handed to the initialisation listener
// (the callers read nothing from it).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {

    AppLovinSdkConfiguration() {
    }
}
