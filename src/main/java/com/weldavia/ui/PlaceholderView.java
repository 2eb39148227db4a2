/*
 * Abstract type with no members or behaviour of its own.
 */
package com.weldavia.ui;

public abstract class PlaceholderView {}
