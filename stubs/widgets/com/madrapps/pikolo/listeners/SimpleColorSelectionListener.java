/*
 * Stand-in for the colour-picker widget library, which no reachable registry serves: only the
 * members the app calls. Told the colour the user picks on an HSLColorPicker.
 */
package com.madrapps.pikolo.listeners;

public class SimpleColorSelectionListener {
    public void onColorSelected(int color) {
    }
}
