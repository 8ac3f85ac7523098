/*
 * Declares a public class with no fields or methods.
 */
package com.alnolia.framework;

public class AchievementUI {
}
