/*
 * Bundles a note's adapter position with its LunZheng list and a second position.
 */
package com.example.zb.hongdu.model;

import java.util.ArrayList;

public class NoteCardHeadAndLzList {
    public int notePosOfAdapter;
    public ArrayList<LunZheng> lzs;

    public int lzPosOfAdapter;
}
