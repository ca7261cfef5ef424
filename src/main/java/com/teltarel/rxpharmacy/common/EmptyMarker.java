package com.teltarel.rxpharmacy.common;

/**
 * Has no members; any meaning comes from code that uses it.
 */
public class EmptyMarker { }
