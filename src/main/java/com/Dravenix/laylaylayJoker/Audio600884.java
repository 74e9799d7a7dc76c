package com.Dravenix.laylaylayJoker;

/**
 * The other audio screen. Its track info dialog is Audio600952's.
 */
public class Audio600884 extends Audio600952 {
}
