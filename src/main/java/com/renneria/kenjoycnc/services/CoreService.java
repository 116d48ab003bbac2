/*
 * Android service that owns a single GrblController for its whole life. onCreate builds it, and
 * the binder hands it and its listener registry to screens. OpenTask opens a Connection on the app
 * executor and gives it to the controller on the UI thread. onDestroy disconnects. The service
 * also listens for status and state events and sends PROGRESS through the controller's own
 * dispatcher, so screens subscribe in one place.
 */
package com.renneria.kenjoycnc.services;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;

import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.connection.Connection;
import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.control.GrblController;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.model.Message;

/**
 * Started and bound service that keeps the one GrblController and its connection while screens
 * come and go. It opens connections off the UI thread and turns stream counts into progress.
 */
public class CoreService extends Service implements IEventListener {
    private GrblController controller;
    private GrblServiceBinder binder;

    /**
     * Opens the connection in the background; CONNECTED or OPEN_FAILED is raised on the UI thread.
     */
    private class OpenTask extends AsyncTask<Connection, Void, Exception> {
        /**
         * Kept from doInBackground for use in onPostExecute.
         */
        private Connection connection;

        @Override
        protected Exception doInBackground(Connection... connections) {
            connection = connections[0];
            // joined before open, because the reader starts inside open
            connection.setCommunicator(controller);
            try {
                // A false result is turned into an exception, so it is reported the same way as a
                // thrown one.
                if (!connection.open()) {
                    return new Exception();
                }
            } catch (Exception e) {
                return e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Exception error) {
            if (error == null) {
                // Runs on the UI thread, so the controller is only given the connection after it
                // opened.
                controller.connect(connection);
                return;
            }
            error.printStackTrace();
            // The level 3 message is sent before OPEN_FAILED, so listeners see the reason before
            // the failure.
            controller.dispatchEvent(new GrblServiceEvent(GrblServiceEvent.MESSAGE,
                    Message.create(3, getString(R.string.open_fail) + ": " + error.getMessage())));
            controller.dispatchEvent(new GrblServiceEvent(GrblServiceEvent.OPEN_FAILED));
        }
    }

    public class GrblServiceBinder extends Binder {

        public GrblController getController() {
            return controller;
        }

        /** Listeners of the service's and the controller's events, by type. */
        public void addListener(String type, IEventListener listener) {
            controller.addListener(type, listener);
        }

        public void removeListener(String type, IEventListener listener) {
            controller.removeListener(type, listener);
        }

        public void openConnection(Connection connection) {
            // A new task on every call, because an AsyncTask runs only once; the app executor is
            // used instead of the default serial one.
            new OpenTask().executeOnExecutor(RenneriaCNCApp.executor, connection);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built before the binder exists, so getController never returns null once the service is
        // created.
        controller = new GrblController();
        binder = new GrblServiceBinder();
        // Only these two event types drive progress.
        controller.addListener(ControllerEvent.STATUS_REPORT, this);
        controller.addListener(ControllerEvent.STATE_CHANGED, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Progress follows each status report while streaming, and reaches 1 when the stream ends
     * with every line done.
     */
    @Override
    public void onEvent(Event event) {
        int total = controller.getTotalCount();
        int completed = controller.getCompletedCount();
        // Example: total 200 and completed 50 while streaming gives 0.25. When the state changes
        // with every line done it gives 1. A stream stopped short sends nothing more.
        if (total > 0 && (controller.isStreaming() || (event.type == ControllerEvent.STATE_CHANGED && completed >= total))) {
            // Capped at 1 in case completed passes total.
            controller.dispatchEvent(new GrblServiceEvent(GrblServiceEvent.PROGRESS, Math.min(1f, completed / (float) total)));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection ends with the service.
        controller.disconnect();
    }
}
