/*
 * Defers one call. The constructor stores a Main instance and nine arguments, and run() passes
 * those arguments, in the same order, to a single method on that instance. The call therefore
 * happens on whatever thread later executes this Runnable.
 */
package com.alsadex.streamoraplayer;

import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

public final class MainRunnable implements Runnable {
    public final TextView label;
    public final ArrayAdapter adapter;
    public final Main main;
    public final List links;
    public final List rows;
    public final EditText input;
    public final List previous;
    public final int added;
    public final LinkedHashMap entries;
    public final String link;

    public MainRunnable(Main main, List links, List rows, EditText input, List previous, int added, LinkedHashMap entries, String link, ArrayAdapter adapter, TextView label) {
        this.main = main;
        this.links = links;
        this.rows = rows;
        this.input = input;
        this.previous = previous;
        this.added = added;
        this.entries = entries;
        this.link = link;
        this.adapter = adapter;
        this.label = label;
    }

    @Override
    public final void run() {
        // All fields are final, so running this more than once repeats the call with exactly the
        // same objects.
        this.main.applyPlaylist(this.links, this.rows, this.input, this.previous, this.added, this.entries, this.link, this.adapter, this.label);
    }
}
