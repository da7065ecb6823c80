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

public final class MainRunnable implements java.lang.Runnable {
    public final TextView label;
    public final ArrayAdapter adapter;
    public final Main main;
    public final List firstList;
    public final List secondList;
    public final EditText input;
    public final List thirdList;
    public final int index;
    public final LinkedHashMap entries;
    public final String text;

    public MainRunnable(Main main, List list, List list2, EditText editText, List list3, int i, LinkedHashMap linkedHashMap, String str, ArrayAdapter arrayAdapter, TextView textView) {
        this.main = main;
        this.firstList = list;
        this.secondList = list2;
        this.input = editText;
        this.thirdList = list3;
        this.index = i;
        this.entries = linkedHashMap;
        this.text = str;
        this.adapter = arrayAdapter;
        this.label = textView;
    }

    @Override
    public final void run() {
        // All fields are final, so running this more than once repeats the call with exactly the
        // same objects.
        this.main._lambda$95$com_alsadex_streamoraplayer_Main(this.firstList, this.secondList, this.input, this.thirdList, this.index, this.entries, this.text, this.adapter, this.label);
    }
}
