/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.elrovik.android.choosetap;

public class GAManager {
}
