/*
 * Public class with no fields, constructors or methods.
 */
package com.norrovio.www.weatherclock;

public class WallPaper {
}
