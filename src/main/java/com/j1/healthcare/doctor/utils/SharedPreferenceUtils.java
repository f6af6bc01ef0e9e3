/*
 * An empty class that declares no fields or methods.
 */
package com.j1.healthcare.doctor.utils;

public class SharedPreferenceUtils {
}
