/*
 * Declares an empty public class with no fields or methods.
 */
package io.pov.ui;

public class ExplainerViewPager {
}
