/*
 * Stand-in for the onboarding library me.toptas.fancyshowcase, which no registry reachable here
 * serves: the shape of the highlight around the focused view.
 */
package me.toptas.fancyshowcase;

public enum FocusShape {
    CIRCLE, ROUNDED_RECTANGLE
}
