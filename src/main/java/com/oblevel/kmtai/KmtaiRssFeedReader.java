/*
 * Declares an empty public class with no fields or methods.
 */
package com.oblevel.kmtai;

public class KmtaiRssFeedReader {
}
