/*
 * A process-wide log with one eagerly created instance. addLog() stamps each message with the
 * local date and time, adds it to an in-memory list and also sends it to Android's debug log under
 * a tag built from the type. peakLast() removes and returns the oldest entry, so the list works as
 * a first-in, first-out queue.
 */
package com.brirerex.ironlib;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class Tracer {
    public enum TraceType {
        NONE,
        ERROR,
        DEBUG,
        INFO
    }
    private ArrayList<String> messages;

    private static Tracer instance = new Tracer();

    public static Tracer getInstance() {
        return instance;
    }

    private Tracer() {
        messages = new ArrayList<String>();
    }

    /**
     * Returns null when the list is empty; otherwise it removes the entry at index 0.
     */
    public String peakLast()
    {
        if (messages.size() == 0) return (null);
        else  {
            String msg = messages.get(0);
            messages.remove(msg);
            return (msg);
        }
    }

    /**
     * Returns the live list, so entries taken by peakLast() disappear from it too.
     */
    public ArrayList<String> getMessages()
    {
        return (messages);
    }

    public void addLog(TraceType type, String text)
    {
        Calendar date = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String DateToStr = formatter.format(date.getTime());

        messages.add(DateToStr +"      "+ type.toString() + "      " + text);
        Log.d("SDWIron." + type.toString(), DateToStr + " : " + text);
    }
}
