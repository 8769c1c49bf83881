/*
 * Declares an empty final class in the display package with no members.
 */
package com.calvanex.display;

public final class WireProtocol$$ExternalSyntheticBackport0 {}
