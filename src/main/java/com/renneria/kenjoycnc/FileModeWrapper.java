/*
 * Drives the File tab: it takes a G-code file from a browser dialog or from the gcode and draw
 * tools, shows its name, and streams it to the controller. Start asks for confirmation, cancels
 * any running send, then queues a fresh stream reader on the controller. Meanwhile a worker on the
 * app executor reads the file, runs each line through the parser's processor chain and writes the
 * results into a writer tied to that reader. Stop cancels the send and sets a flag the worker
 * checks after each line. Controller state changes reach a handler that refreshes the
 * virtual-preview button, enabled only while a file is selected.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.renneria.kenjoycnc.control.ControllerEvent;
import com.renneria.kenjoycnc.events.Event;
import com.renneria.kenjoycnc.events.IEventListener;
import com.renneria.kenjoycnc.fileBrowser.FileBrowserDialog;
import com.renneria.kenjoycnc.gcode.GcodeParser;
import com.renneria.kenjoycnc.gcode.processors.CommandLengthProcessor;
import com.renneria.kenjoycnc.gcode.processors.CommandSplitter;
import com.renneria.kenjoycnc.gcode.processors.CommentProcessor;
import com.renneria.kenjoycnc.gcode.processors.DecimalProcessor;
import com.renneria.kenjoycnc.gcode.processors.M30Processor;
import com.renneria.kenjoycnc.gcode.processors.WhitespaceProcessor;
import com.renneria.kenjoycnc.gcode.stream.GcodeStreamReader;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamReader;
import com.renneria.kenjoycnc.gcode.stream.MobileGcodeStreamWriter;
import com.renneria.kenjoycnc.utils.GcodePreprocessorUtils;
import com.renneria.kenjoycnc.utils.Utils;
import com.renneria.kenjoycnc.virtual.VirtualActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;

public class FileModeWrapper extends AbstractTabWrapper implements IEventListener, Runnable {
    private Button browseButton;
    private Button startButton;
    private Button stopButton;
    private Button virtualButton;
    private Button createButton;
    private Button drawButton;
    private TextView fileNameView;

    /**
     * Null until a file is chosen; both start and the virtual preview need it.
     */
    private File selectedFile;

    private GcodeParser gcodeParser = new GcodeParser();

    /**
     * Passed from startTransfer to run, where the try-with-resources reader closes it.
     */
    private InputStream inputStream;

    /**
     * Replaced on every start. controlTransfer queues this same object on the controller, and run
     * writes into it through a MobileGcodeStreamWriter.
     */
    private GcodeStreamReader streamReader;

    /**
     * Volatile because the UI thread sets it and the worker thread reads it.
     */
    private volatile boolean stopRequested;

    /**
     * Bound to the thread that constructs the wrapper, so updateVirtualButton runs there whatever
     * thread onEvent is called on. what 0 is the only message used.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                updateVirtualButton();
            }

        }
    };

    /**
     * Looks up the tab's views in the activity's layout and routes the clicks of all six buttons
     * to onClick.
     */
    public FileModeWrapper(ControllerActivity controllerActivity, TabHost tabHost) {
        super(controllerActivity, tabHost, R.id.tabFile, "file", controllerActivity.getString(R.string.file));

        browseButton = (Button) controllerActivity.findViewById(R.id.buttonBrowseFile);
        startButton = (Button) controllerActivity.findViewById(R.id.buttonStart);
        virtualButton = (Button) controllerActivity.findViewById(R.id.buttonVirtual);
        stopButton = (Button) controllerActivity.findViewById(R.id.btnStop);
        createButton = (Button) controllerActivity.findViewById(R.id.btnCreate);
        fileNameView = (TextView) controllerActivity.findViewById(R.id.textViewFileName);
        drawButton = (Button) controllerActivity.findViewById(R.id.buttonDraw);


        browseButton.setOnClickListener(this);
        startButton.setOnClickListener(this);
        virtualButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);


        createButton.setOnClickListener(this);
        drawButton.setOnClickListener(this);
    }

    /**
     * A null directory path is treated as missing external storage.
     */
    private void browseFile() {
        String path = Utils.getGcodeDirPath();
        if (path != null) {
            openFileBrowser(path);

        } else {
            Toast.makeText(activity, R.string.external_storage_not_exist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a file it only shows a hint. Otherwise the dialog's start button calls
     * controlTransfer(true), and cancel does nothing.
     */
    private void confirmTransfer() {
        if (selectedFile == null) {
            Toast.makeText(activity, R.string.browse_tips, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.already_transfer_file);
        builder.setMessage(R.string.already_transfer_message);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    controlTransfer(true);
                }
            }
        };

        builder.setPositiveButton(R.string.start, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * The chain is cleared and rebuilt for each transfer, so processors are not added twice.
     */
    private void setupProcessors() {
        gcodeParser.clearProcessors();
        gcodeParser.addProcessor(new WhitespaceProcessor());
        gcodeParser.addProcessor(new CommentProcessor());
        gcodeParser.addProcessor(new M30Processor());
        gcodeParser.addProcessor(new CommandSplitter());
        gcodeParser.addProcessor(new DecimalProcessor(4));
        gcodeParser.addProcessor(new CommandLengthProcessor(50));
    }

    /**
     * A worker still reading the previous file is stopped and waited for first, since both would
     * share the parser. stopRequested is reset before the new worker starts, otherwise that stop
     * would end this one after its first line. If opening the file fails, an error is logged and
     * no worker is started.
     */
    private void startTransfer(File file) {
        stopRequested = true;
        synchronized (this) {
            stopRequested = false;
        }
        setupProcessors();
        try {
            streamReader = new MobileGcodeStreamReader(10);
            inputStream = new FileInputStream(file);
            // run executes later on the executor thread and reads the inputStream and streamReader
            // set just above.
            RenneriaCNCApp.executor.execute(this);

        } catch (Exception e) {
            e.printStackTrace();
            activity.logMessage(com.renneria.kenjoycnc.model.Message.create(3, activity.getString(R.string.transfer_file_failed)));
        }
    }

    private void updateVirtualButton() {
        virtualButton.setEnabled(selectedFile != null);
    }



    /**
     * Registers for state changes once connected; onDisconnected removes the same listener.
     */
    @Override
    public void onConnected() {
        super.onConnected();
        controller.addListener(ControllerEvent.STATE_CHANGED, this);
        updateVirtualButton();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1 is the browser request from openFileBrowser, and the chosen path comes back in
        // the file extra.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String file = data.getStringExtra("file");
            showSelectedFile(new File(file));
        }
    }

    @Override
    public void onEvent(Event e) {
        // The button update goes through the handler so that it runs on the handler's thread.
        if ((e instanceof ControllerEvent) && e.type == ControllerEvent.STATE_CHANGED) {
            Message msg = Message.obtain(handler);
            msg.what = 0;
            msg.sendToTarget();
        }
    }

    public void showSelectedFile(File file) {
        fileNameView.setText(file.getName());
        selectedFile = file;
        updateVirtualButton();
    }

    public void openFileBrowser(String path) {
        Intent intent = new Intent(activity, FileBrowserDialog.class);
        intent.putExtra("path", path);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * On start the current send is cancelled first, then startTransfer creates the new reader,
     * which is queued before streaming begins. queueStream reads the streamReader field, so this
     * order is required. Exceptions are printed and otherwise dropped.
     */
    public void controlTransfer(boolean start) {
        try {
            if (start) {
                controller.cancelSend();
                startTransfer(selectedFile);
                controller.queueStream(streamReader);
                controller.beginStreaming();

            } else {
                controller.cancelSend();
                // The worker sees this after its current line and still closes the writer.
                stopRequested = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDisconnected() {
        super.onDisconnected();
        controller.removeListener(ControllerEvent.STATE_CHANGED, this);
    }

    /**
     * selectedFile must be set; onClick checks it before calling.
     */
    public void openVirtual() {
        Intent intent = new Intent(activity, VirtualActivity.class);
        intent.putExtra("file", selectedFile.getPath());
        activity.startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        if (v == browseButton) {
            browseFile();

        } else if (v == startButton) {
            confirmTransfer();

        } else if (v == virtualButton) {
            if (selectedFile != null) {
                openVirtual();
            }
        } else if (v == stopButton) {
            controlTransfer(false);

        } else if (v == createButton) {
            activity.openGcodeTools();

        } else if (v == drawButton) {
            activity.openDrawTools();

        }
    }

    /**
     * Runs on RenneriaCNCApp.executor, holding this wrapper's lock until the file is done. The
     * parser is reset so command state from an earlier file does not carry over.
     */
    @Override
    public synchronized void run() {
        gcodeParser.reset();

        MobileGcodeStreamWriter streamWriter = new MobileGcodeStreamWriter((MobileGcodeStreamReader) streamReader);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                // normalized only separates lines whose normalized form is empty, which write
                // nothing, from non-empty lines that processing reduces to no commands, which
                // write one empty line. Each produced command also goes to addCommand so the
                // parser keeps state across lines.
                String normalized = GcodePreprocessorUtils.normalizeCommand(line);
                Collection<String> processedCommands = gcodeParser.preprocessCommand(line);
                if (normalized.isEmpty() || !processedCommands.isEmpty()) {
                    for (String processedCommand : processedCommands) {
                        streamWriter.writeLine(processedCommand);
                        gcodeParser.addCommand(processedCommand);
                    }
                } else {
                    // Keep an empty line where processing removed everything
                    streamWriter.writeLine("");
                }

                // Checked after the line is written, so a stop takes effect at the next line
                // boundary.
                if (stopRequested) {
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            activity.logMessage(com.renneria.kenjoycnc.model.Message.create(3, activity.getString(R.string.transfer_file_failed)));
        }
        // Also after a failed line, so the stream ends with the lines written so far
        streamWriter.close();
    }
}
