// Stand-in for the Amazon IAP library's UserDataResponse (named by the listener only; never sent here).
package com.amazon.device.iap.model;

public class UserDataResponse {
}
