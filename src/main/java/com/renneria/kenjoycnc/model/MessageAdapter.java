/*
 * ArrayAdapter over messages using the platform's single-line row, filled with each message's
 * toString.
 */
package com.renneria.kenjoycnc.model;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Log list rows: the text of each message.
 */
public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
    }
}
