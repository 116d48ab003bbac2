/*
 * Collects a macro's name, command and description. On OK it returns them as the extras "name",
 * "command" and "desc" with RESULT_OK. Cancel finishes without setting a result. OK with an empty
 * command shows a toast and keeps the screen open.
 */
package com.renneria.kenjoycnc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

public class MacroDialog extends AppCompatActivity implements View.OnClickListener{

    private EditText nameField;
    private EditText commandField;
    private EditText descField;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnCancel:
                break;
            case R.id.btnOk:
                String name = nameField.getText().toString();
                String command = commandField.getText().toString();
                String desc = descField.getText().toString();
                // Only the command is required. The name and description may be empty strings.
                if(TextUtils.isEmpty(command)){
                    Toast.makeText(this,R.string.enter_command,Toast.LENGTH_LONG).show();
                    return ;
                }
                Intent i = new Intent();
                i.putExtra("name",name);
                i.putExtra("command",command);
                i.putExtra("desc",desc);
                setResult(Activity.RESULT_OK,i);
                break;
            default:
                // Any other view returns without finishing, so only the two buttons close this
                // activity.
                return;
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three fields are looked up after setContentView, because before it findViewById
        // finds nothing.
        setContentView(R.layout.layout_macro_dialog);
        nameField = (EditText) findViewById(R.id.editTextName);
        commandField = (EditText) findViewById(R.id.editTextCommand);
        descField = (EditText) findViewById(R.id.editTextDesc);

        findViewById(R.id.btnCancel).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);
    }
}
