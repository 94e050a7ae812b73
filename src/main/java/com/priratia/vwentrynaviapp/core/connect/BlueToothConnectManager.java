/*
 * An empty class in the connect package, with no fields or methods.
 */
package com.priratia.vwentrynaviapp.core.connect;

public class BlueToothConnectManager {

}
