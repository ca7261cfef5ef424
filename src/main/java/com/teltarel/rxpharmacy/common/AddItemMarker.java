package com.teltarel.rxpharmacy.common;

/**
 * A spinner's last entry; choosing it opens the screen that adds an item of the spinner's kind.
 */
public class AddItemMarker { }
