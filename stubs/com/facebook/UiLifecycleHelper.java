/* Stand-in for the Facebook SDK's UiLifecycleHelper: the app only declares a field of it. */
package com.facebook;

public class UiLifecycleHelper {
}
