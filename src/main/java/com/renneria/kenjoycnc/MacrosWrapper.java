/*
 * Manages the macros tab, a list of user macros plus five fixed machine buttons. The macros list
 * backs a BaseAdapter and ends in a null entry that renders as the add row; addMacro inserts in
 * front of it and saveMacros skips it. When the tab is built, macros are loaded from the private
 * file "macros" as a JSON array. If nothing loads, two built-in commands marked systemCommand are
 * added instead, and the list is written back in onStop. The add row starts MacroDialog with
 * request code 3, and onActivityResult turns the returned extras into a new macro.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.renneria.kenjoycnc.model.Macro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MacrosWrapper extends AbstractTabWrapper {

    /**
     * Rows are recycled through a Holder kept in the view tag. Each branch of getView therefore
     * resets the visibility and listeners of every button, or a reused row would keep the previous
     * row's buttons.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        class Holder{
            TextView nameView;
            TextView descView;
            Button executeButton;
            Button deleteButton;
            Button addButton;
        }

        @Override
        public int getCount() {
            return macros.size();
        }

        @Override
        public Object getItem(int position) {
            return macros.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            Holder holder;
            if(result == null){
                result = activity.getLayoutInflater().inflate(R.layout.layout_macro_item,parent,false);
                holder = new Holder();
                holder.nameView = (TextView) result.findViewById(R.id.textViewName);
                holder.descView = (TextView) result.findViewById(R.id.textViewDesc);
                holder.deleteButton = (Button) result.findViewById(R.id.btnDelete);
                holder.addButton = (Button) result.findViewById(R.id.btnAdd);
                holder.executeButton = (Button) result.findViewById(R.id.btnExcute);

                result.setTag(holder);
            }else{
                holder = (Holder) result.getTag();
            }
            Macro item = macros.get(position);
            // the null entry at the end of the list is the "add" row
            if(item == null){
                holder.nameView.setText(null);
                holder.descView.setText(null);
                holder.deleteButton.setVisibility(View.GONE);
                holder.deleteButton.setOnClickListener(null);
                holder.addButton.setVisibility(View.VISIBLE);
                holder.addButton.setOnClickListener(addClickListener);
                holder.executeButton.setVisibility(View.GONE);
                holder.executeButton.setOnClickListener(null);
                return result;
            }

            holder.nameView.setText(item.name);
            holder.descView.setText(item.desc);


            // Macros flagged systemCommand hide the delete button, so they cannot be removed from
            // this list.
            if(!item.systemCommand){
                holder.deleteButton.setVisibility(View.VISIBLE);
            }else{
                holder.deleteButton.setVisibility(View.GONE);
            }
            holder.addButton.setVisibility(View.GONE);
            holder.addButton.setOnClickListener(null);
            // The row position is stored in the tag and read back as an Integer by
            // deleteClickListener. Tags are rewritten on every getView, so after a removal
            // notifyDataSetChanged rebinds them to the shifted positions.
            holder.deleteButton.setTag(position);
            holder.deleteButton.setOnClickListener(deleteClickListener);


            // The execute button carries the command text itself, so a tap needs no lookup into
            // the list.
            holder.executeButton.setTag(item.command);
            holder.executeButton.setVisibility(View.VISIBLE);
            holder.executeButton.setOnClickListener(executeClickListener);

            return result;
        }
    };

    private View.OnClickListener addClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity,MacroDialog.class);
            // Request code 3 must match the check in onActivityResult, which is where the dialog's
            // result is handled.
            activity.startActivityForResult(intent,3);
        }
    };

    private View.OnClickListener executeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String command = (String) v.getTag();
            try {
                // Failures while building or sending the command are logged, and the tap has no
                // further effect.
                controller.sendCommand(controller.createCommand(command));
            }catch (Exception err){
               err.printStackTrace();
            }
        }
    };

    private View.OnClickListener deleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            removeMacro(position);
        }
    };

    private ListView listView;

    private List<Macro> macros;

    private ImageButton homeButton;
    private ImageButton setZeroButton;
    private ImageButton resetButton;
    private ImageButton unlockButton;
    private ImageButton returnToZeroButton;

    public MacrosWrapper(ControllerActivity activity, TabHost tabHost){
        super(activity,tabHost,R.id.tabMacros,"macros",activity.getString(R.string.command));

        listView = (ListView) activity.findViewById(R.id.listViewMacros);
        macros = new ArrayList<>();

        listView.setAdapter(adapter);

        homeButton = (ImageButton) activity.findViewById(R.id.btnHome);
        setZeroButton = (ImageButton) activity.findViewById(R.id.btnSetZero);
        resetButton = (ImageButton) activity.findViewById(R.id.btnReset);
        unlockButton = (ImageButton) activity.findViewById(R.id.btnUnlock);
        returnToZeroButton = (ImageButton) activity.findViewById(R.id.btnReturnToZero);

        homeButton.setOnClickListener(this);
        setZeroButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        unlockButton.setOnClickListener(this);
        returnToZeroButton.setOnClickListener(this);


        loadMacros();
    }

    private Macro addMacro(String name,String command,String desc){
        Macro macro = new Macro();
        macro.name = name;
        macro.command = command;
        macro.desc = desc;
        // insert before the trailing "add" row
        if(macros.size() > 0) {
            macros.add(macros.size() - 1, macro);
        }else{
            macros.add(macro);
        }
        adapter.notifyDataSetChanged();

        return  macro;
    }

    private void removeMacro(int position){
        macros.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Lines are joined without separators, which leaves JSON unchanged in meaning. A missing file
     * or invalid JSON is ignored. If a JSONException occurs partway through the array, the macros
     * already read stay in the list and the defaults are skipped.
     */
    private void loadMacros(){
        try {
            FileInputStream in = activity.openFileInput("macros");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuffer content = new StringBuffer();
            while((line = reader.readLine()) != null){
                content.append(line);
            }
            reader.close();
            JSONArray macrosArray = new JSONArray(content.toString());
            for(int i = 0;i < macrosArray.length();i++){
                JSONObject obj = macrosArray.getJSONObject(i);
                Macro macro = new Macro();
                macro.fromJsonObject(obj);
                macros.add(macro);
            }
        }catch (IOException|JSONException ignored){

        }

        // Defaults are added only when nothing loaded. They are saved with the rest in onStop, so
        // later loads read them from the file.
        if(macros.size() == 0){
            addMacro(activity.getString(R.string.m3),"M3S1000",activity.getString(R.string.m3)).systemCommand = true;
            addMacro(activity.getString(R.string.m5),"M5",activity.getString(R.string.m5)).systemCommand = true;
        }

        // The sentinel is appended after any defaults, so the add row is last.
        macros.add(null);

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras are read only on RESULT_OK, so a cancelled MacroDialog adds nothing.
        if(requestCode == 3 && resultCode == Activity.RESULT_OK){
            String name = data.getStringExtra("name");
            String command = data.getStringExtra("command");
            String desc = data.getStringExtra("desc");
            addMacro(name,command,desc);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // List changes reach the file only when onStop runs.
        saveMacros();
    }

    public boolean saveMacros(){
        try {
            // MODE_PRIVATE replaces the previous contents. On IOException or JSONException the
            // error is logged and false is returned, and the file may be left partly written.
            FileOutputStream out = activity.openFileOutput("macros", Context.MODE_PRIVATE);
            JSONArray macrosArray = new JSONArray();
            for (Macro macro : macros) {
                // The add-row sentinel is never written to the file; loadMacros appends it again.
                if (macro == null) {
                    continue;
                }
                macrosArray.put(macro.toJsonObject());
            }
            String data = macrosArray.toString();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
            writer.write(data);
            writer.close();
        }catch (IOException|JSONException err){
            err.printStackTrace();
            return  false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Each fixed button maps to one controller call. Exceptions are logged so a failed call
        // does not crash the tab, and other ids do nothing.
        switch (v.getId()){
            case R.id.btnHome:
                try {
                    controller.home();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
            case R.id.btnSetZero:
                try {
                    controller.setZero();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
            case R.id.btnUnlock:
                try {
                    controller.unlock();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
            case R.id.btnReturnToZero:
                try {
                    controller.returnToZero();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
            case R.id.btnReset:
                try {
                    controller.reset();
                }catch (Exception err){
                    err.printStackTrace();
                }
                break;
        }
    }
}
