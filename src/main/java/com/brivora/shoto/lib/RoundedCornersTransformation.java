/*
 * An empty class with no fields or methods of its own.
 */
package com.brivora.shoto.lib;

public class RoundedCornersTransformation {
}
