/*
 * Stand-in for Vungle's playback options; the project passes none.
 */
package com.vungle.warren;

public class AdConfig {
}
