/*
 * Declares a public class with no fields or methods of its own.
 */
package com.quavoro.hui.t.util;

public class HandleTimer {
}
