/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.priratia.vwentrynaviapp.core.jni;

public class IF_DBManager {
}
