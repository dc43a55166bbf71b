package com.torsaria.core.v2.exceptions;

/** Stand-in for the multiplayer client library: the error an event listener may throw. */
public class WPException extends Exception {
}
