/*
 * Keeps a list of named page layouts (margins, line gap, page size, font size, spacing and font
 * files), lets the user pick, edit, add or delete one, and returns the chosen layout to the
 * calling activity. loadPages reads the list as a JSON array from the app file "NoteSettings" and
 * reselects the page whose text was stored under the preference "selected_page_item"; savePages
 * writes both back. Choosing an item in the spinner fills the form through showPage, and fontPaths
 * carries the font choice from showPage or the font browser's result to the next Save. Save
 * updates or adds the page by name, persists the whole list, then hands the page back through
 * confirmSelection, which first checks that its font files exist.
 */
package com.renneria.kenjoycnc.drawTools;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.drawTools.gcodeFonts.GcodeFontActivity;
import com.renneria.kenjoycnc.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PageSettingsDialog extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener{
	private EditText  topGapField, bottomGapField, leftGapField, 
				rightGapField, lineGapField, pageWidthField, pageHeightField, nameField, fontSizeField,spaceField;
	/**
	 * Backing list of the spinner's adapter, so each change must be followed by
	 * notifyDataSetChanged for the spinner to match it.
	 */
	private List<PageInfo> pages;
	/**
	 * Page currently shown in the form; it is null after a delete until another page is shown.
	 */
	private PageInfo selectedPage;
	private Spinner spinner;
	private ArrayAdapter pageAdapter;
	private SharedPreferences prefs;
	/**
	 * Font file names waiting for the next Save: set from the shown page, replaced by the font
	 * browser's result, and copied into the page only when Save is pressed.
	 */
	private String[] fontPaths;

	/**
	 * Matches case-insensitively and returns the first hit, so typing "a4" when "A4" exists
	 * overwrites that page instead of adding a second one; returns null when nothing matches.
	 */
	private PageInfo findPage(String name){
		for(PageInfo p : pages){
			if(p.name.equalsIgnoreCase(name)){
				return p;
			}
		}
		return null;
	}
	
	private void loadPages(){
		// Emptied first so that loading again does not duplicate entries.
		pages.clear();
		String data = RenneriaCNCApp.getInstance().readFile("NoteSettings");
		if (data != null) {
			// A parse failure only prints its stack trace; the list then stays empty, because
			// nothing is added before parsing succeeds.
			try {
				Gson gson = new Gson();
				PageInfo[] tmp = gson.fromJson(data, PageInfo[].class);
				pages.addAll(Arrays.asList(tmp));
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// Notified before setSelection below, so the spinner already knows how many items there
		// are.
		pageAdapter.notifyDataSetChanged();

		// The stored value is the selected item's toString text, as written by savePages, so a
		// page is found again only while that text is unchanged.
		String last = PreferenceManager.getDefaultSharedPreferences(RenneriaCNCApp.getAppContext()).
				getString("selected_page_item", null);
		if(last != null){
			for(int i = 0; i<pages.size(); i++){
				if(pages.get(i).toString().equals(last)){
					spinner.setSelection(i);
					break;
				}
			}
		}
	}
	
	/**
	 * Copies one page into the form; numbers become text by string concatenation. Taking fontPaths
	 * from the page means a Save without browsing keeps the page's existing fonts.
	 */
	private void showPage(PageInfo p){
		selectedPage = p;
		fontPaths = p.fontPath;
		nameField.setText(p.name);
		topGapField.setText(p.topGap+"");
		bottomGapField.setText(p.bottomGap+"");
		leftGapField.setText(p.leftGap+"");
		rightGapField.setText(p.rightGap+"");
		lineGapField.setText(p.lineGap+"");
		fontSizeField.setText(p.fontSize+"");
		pageWidthField.setText(p.pageWidth+"");
		pageHeightField.setText(p.pageHeight+"");
		spaceField.setText(p.space+"");
	}
	
	/**
	 * Rewrites the whole list, then remembers the selected item's text for the next loadPages.
	 * When the list is empty no item is selected, and the old preference value is left unchanged.
	 */
	private void savePages(){
		Gson gson = new GsonBuilder().create();
		PageInfo[] tmp = new PageInfo[pages.size()];
		pages.toArray(tmp);
		String data = gson.toJson(tmp);
		RenneriaCNCApp.getInstance().saveFile("NoteSettings", data);
		Object selectedItem = spinner.getSelectedItem();
		if(selectedItem != null){
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(RenneriaCNCApp.getAppContext()).edit();
			editor.putString("selected_page_item", selectedItem.toString());
			editor.apply();
		}
	}

	/**
	 * Request code 2 routes the reply to onActivityResult, which reads the chosen names from the
	 * string array extra "fontFileName".
	 */
	private void openFontBrowser(){
		Intent intent = new Intent(RenneriaCNCApp.getAppContext(), GcodeFontActivity.class);
		intent.putExtra("type" , 1);
		startActivityForResult(intent, 2);
	}

	/**
	 * Refuses a page with no fonts. Otherwise it resolves each font name inside the private
	 * "gcodeFonts" directory and stops at the first file that does not exist, showing a toast and
	 * leaving the dialog open. Only when every file exists is the page returned under "pageInfo"
	 * with RESULT_OK and the activity finished.
	 */
	private void confirmSelection() {
		if (selectedPage.fontPath == null) {
			Toast.makeText(this, R.string.choose_font, Toast.LENGTH_LONG).show();
			return;
		}
		for (String fontPath : selectedPage.fontPath) {
			String str = getDir("gcodeFonts", MODE_PRIVATE) + "/" + fontPath;
			if (str == null) {
				Toast.makeText(this, R.string.choose_font, Toast.LENGTH_LONG).show();
				return;
			}
			File tmpFile = new File(str);
			if (!tmpFile.exists()) {
				Toast.makeText(this, R.string.font_already_delete, Toast.LENGTH_LONG).show();
				return;
			}
		}
		Intent returnIntent = new Intent();
		returnIntent.putExtra("pageInfo", selectedPage);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				String filePath = data.getStringExtra("file");
				String fileDir = new File(filePath).getParent();
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("font_path", fileDir);
				editor.apply();
				fontPaths = new String[]{filePath};
			}
		} else if (requestCode == 2) {
			if (resultCode == RESULT_OK) {
				// Replaces the pending fonts with the browser's selection; the page itself is
				// changed only on the next Save.
				fontPaths = data.getStringArrayExtra("fontFileName");
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnFontHelp:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.font_help);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		case R.id.buttonBrowseFont:
			openFontBrowser();
			break;
		case R.id.buttonDelete:
			if(selectedPage != null){
				pages.remove(selectedPage);
				pageAdapter.notifyDataSetChanged();
				// The spinner keeps its position, even one past the end, and calls back only when
				// it moves, so the page now in that place is selected and shown here.
				selectedPage = null;
				if(!pages.isEmpty()){
					// The spinner may still point one past the new end, so the position is
					// clamped: with three pages and the last one deleted, min(2, 1) = 1 selects
					// the new last page.
					int position = Math.min(spinner.getSelectedItemPosition(), pages.size() - 1);
					spinner.setSelection(position);
					showPage(pages.get(position));
				}
				// Saved even when the list has become empty, so the stored array is empty too.
				savePages();
			}
			break;
		case R.id.buttonSave:
			String name = nameField.getText().toString();
			boolean addNewPage = false;
			// An existing page whose name matches in any letter case is edited in place and takes
			// the newly typed spelling.
			PageInfo tp = findPage(name);
			if(tp == null){
				addNewPage = true;
				tp = new PageInfo();
			}
			tp.name = name;
			tp.bottomGap = Utils.readFloatFromText(bottomGapField);
			tp.leftGap = Utils.readFloatFromText(leftGapField);
			tp.lineGap = Utils.readFloatFromText(lineGapField);
			tp.pageHeight = Utils.readFloatFromText(pageHeightField);
			tp.pageWidth = Utils.readFloatFromText(pageWidthField);
			tp.rightGap = Utils.readFloatFromText(rightGapField);
			tp.topGap = Utils.readFloatFromText(topGapField);
			tp.fontSize = Utils.readFloatFromText(fontSizeField);
			tp.space = Utils.readFloatFromText(spaceField);
			// The pending fonts may be null here; the page is still added and saved, and
			// confirmSelection then asks for a font.
			tp.fontPath = fontPaths;
			if(addNewPage){
				pages.add(tp);
				pageAdapter.notifyDataSetChanged();
			}
			// Persisted before confirmSelection, so the page is kept even when the font check then
			// fails and the dialog stays open.
			savePages();
			selectedPage = tp;
			confirmSelection();
			break;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_page_settings);

		spinner = (Spinner)findViewById(R.id.spinner);
		nameField = (EditText)findViewById(R.id.editTextName);
		pageWidthField = (EditText)findViewById(R.id.editTextPageWidth);
		pageHeightField = (EditText)findViewById(R.id.editTextPageHeight);
		leftGapField = (EditText)findViewById(R.id.editTextLeftGap);
		rightGapField = (EditText)findViewById(R.id.editTextRightGap);
		topGapField = (EditText)findViewById(R.id.editTextTopGap);
		bottomGapField = (EditText)findViewById(R.id.editTextDownGap);
		lineGapField = (EditText)findViewById(R.id.editTextLineGap);
		fontSizeField = (EditText)findViewById(R.id.editTextFontSize);
		spaceField = (EditText)findViewById(R.id.editTextSpace);
		
		pages = new ArrayList<PageInfo>();
		// The adapter is built on the same pages list, which is why loadPages and the buttons only
		// change the list and then notify.
		pageAdapter = new ArrayAdapter<PageInfo>(RenneriaCNCApp.getAppContext(),
				android.R.layout.simple_spinner_dropdown_item,
				pages);
		spinner.setAdapter(pageAdapter);
		spinner.setOnItemSelectedListener(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(RenneriaCNCApp.getAppContext());
		// Must come after the spinner, adapter and prefs are set, since loadPages notifies the
		// adapter and may move the selection.
		loadPages();
		findViewById(R.id.buttonSave).setOnClickListener(this);
		findViewById(R.id.buttonDelete).setOnClickListener(this);
		findViewById(R.id.buttonBrowseFont).setOnClickListener(this);
		findViewById(R.id.btnFontHelp).setOnClickListener(this);
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
		// Also fires when loadPages or the delete branch moves the selection, so the form always
		// follows the spinner.
		selectedPage = pages.get(i);
		showPage(selectedPage);
	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {

	}
}
