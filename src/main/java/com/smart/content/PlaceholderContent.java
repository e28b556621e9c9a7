/*
 * Declares an empty public class with no fields or methods.
 */
package com.smart.content;

public class PlaceholderContent {
}
