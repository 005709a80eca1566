/*
 * Holds a device's list of timed entries, parsed from a JSON array of 12-character strings, plus a
 * flag set when any entry is active. When the data is missing or malformed, load replaces the
 * whole list with four default entries.
 */
package com.example.tyler.HomeLink.device2;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public final class Schedule
{
    public String         name;
    public OnOffStatus    status;
    final SocketDevice    owner;
    public ArrayList<AlertEntry> items;
    public boolean        anyFlagged;
    public ArrayList<String> labels;
    
    public Schedule(final SocketDevice owner) {
        this.owner = owner;
        this.items = new ArrayList<AlertEntry>();
        this.labels = new ArrayList<String>();
    }
    
    /**
     * The list is cleared first, so it is always rebuilt from scratch. A bad length anywhere
     * discards entries already parsed, while an element that cannot be read as a string is just
     * skipped.
     */
    public final void load(final JSONArray jsonArray) {
        this.items.clear();
        try {
            if (jsonArray == null) {
                throw new Exception();
            }
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    final String string = jsonArray.getString(i);
                    // A string of any length other than 12 ends parsing and drops through to the
                    // default entries.
                    if (string.length() != 12) {
                        this.items.clear();
                        throw new Exception();
                    }
                    this.items.add(new AlertEntry(string));
                }
                catch (JSONException ex) {}
            }
            this.anyFlagged = false;
            for (final AlertEntry alertEntry : this.items) {
                this.anyFlagged |= alertEntry.isActive();
            }
        }
        catch (Exception ex) {
            // Missing or malformed data: fall back to four default entries
            this.items.clear();
            // The defaults get ids "00", "01", "02" and "03", two upper-case hex digits each.
            for (int j = 0; j < 4; j++) {
                final AlertEntry e = new AlertEntry();
                e.id = String.format("%02X", j);
                this.items.add(e);
            }
        }
    }
    
    @Override
    public final String toString() {
        final Iterator<AlertEntry> iterator = this.items.iterator();
        String s = "\n";
        while (iterator.hasNext()) {
            s = s + iterator.next().toString() + '\n';
        }
        return s;
    }
}
