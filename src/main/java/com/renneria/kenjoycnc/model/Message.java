/*
 * Log entry made through create; toString returns the text, which is what ArrayAdapter rows
 * display.
 */
package com.renneria.kenjoycnc.model;

import android.util.Log;

/**
 * One log line. Level 2 and above is shown in the log list, lower levels only reach the console;
 * level 3 is an error.
 */
public class Message {
    private int level;
    private String text;

    public static Message create(int level, String text) {
        Message message = new Message();
        message.level = level;
        message.text = text;
        return message;
    }

    public int getLevel() {
        return level;
    }

    public void logToConsole() {
        // Logs at debug level under the tag "Message", whatever the level.
        Log.d("Message", text);
    }

    @Override
    public String toString() {
        return text;
    }
}
