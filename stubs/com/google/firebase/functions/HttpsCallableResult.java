// Stand-in for Firebase Functions' call result: the type only, since no call succeeds here.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private HttpsCallableResult() {
    }
}
