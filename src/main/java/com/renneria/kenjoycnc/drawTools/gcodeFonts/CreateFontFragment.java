/*
 * Fragment for drawing or auto-generating the glyph of each character in a GcodeFont, shown as a
 * grid of CharItem cells beside a PaintView canvas. setSource must run before the view is built,
 * because onCreateView starts LoadTask, which reloads the font and builds the character list from
 * its stored characters or the source text, plus its description. Selection then jumps to the
 * first character without a path. Committing scales the drawn paths back to font units, stores
 * them on the item and advances. AutoCreateTask repeats generate-then-commit while autoRunning
 * stays set, and SaveTask writes every item that has a path into the font.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.alibaba.sdk.android.oss.common.utils.IOUtils;
import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.drawTools.PaintView;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.utils.FontUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CreateFontFragment extends Fragment implements View.OnClickListener,AbsListView.OnScrollListener,AdapterView.OnItemClickListener{
    private GridView gridView;
    private PaintView paintView;
    private ProgressBar progressBar;
    private CharAdapter adapter;
    private GcodeFont font;
    /**
     * Cleared by stopAuto; AutoCreateTask starts another round only while this is true, so a stop
     * takes effect after the running round commits.
     */
    private boolean autoRunning;
    private CharItem currentItem;
    /**
     * Adapter position of currentItem; LoadTask sets it to -1 so the forward scan begins at 0, and
     * it can end equal to getCount once no unfinished item remains.
     */
    private int currentPosition;
    /**
     * Decides how a finished save leaves the screen: return RESULT_OK and finish, or go back.
     */
    private boolean hasSourceText;
    private StringBuffer sourceText;
    /**
     * First visible position at the last release sweep in onScroll.
     */
    private int lastFirstVisible;
    private boolean saved;
    private Button doneButton,clearButton,autoButton,stopButton,moreButton;

    /**
     * A null text makes LoadTask start from the font's existing characters and asset text instead.
     */
    public void setSource(GcodeFont font, StringBuffer text){
        this.font=font;
        hasSourceText=text!=null;
        sourceText=text;
    }
    public void setFont(String font){
        paintView.setFont(font);
    }
    public boolean isSaved(){
        return saved;
    }
    /**
     * Clears the auto flag so no new auto round is started, then saves on the shared executor.
     */
    public void saveFont(){
        stopAuto();
        new SaveTask().executeOnExecutor(RenneriaCNCApp.executor);
    }

    /**
     * Reads the whole file as UTF-8; if reading throws, the text stays empty and addChars only
     * resets the filter and moves the selection.
     */
    public void importFile(String file){
        StringBuffer text=new StringBuffer();
        try{
            text.append(IOUtils.readStreamAsString(new FileInputStream(file),"utf-8"));
        }catch (IOException e){
            e.printStackTrace();
        }
        addChars(text.toString());
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btnDoneEdit:
                saveFont();
                break;
            case R.id.btnClear:
                paintView.clearPaths();
                break;
            case R.id.btnDone:
                commitCurrent();
                break;
            case R.id.btnAuto:
                startAuto();
                break;
            case R.id.btnMore:
                new MoreDialog(getActivity(), moreListener).show();
                break;
            case R.id.btnStop:
                stopAuto();
                break;
        }
    }
    /**
     * Callbacks from MoreDialog; onAddChars puts the items into the font and the adapter directly,
     * while onAddText goes through addChars and its duplicate checks.
     */
    private MoreDialog.Listener moreListener=new MoreDialog.Listener() {
        @Override
        public void onScaleChanged(float scale) {
            paintView.setScale(scale);
        }

        @Override
        public void onPenWidthChanged(int penWidth) {
            paintView.setPenWidth(penWidth);
        }

        @Override
        public void onSearch(String key) {
            adapter.setFilter(key);
        }

        @Override
        public void onAddChars(List<CharItem> items) {
            for (CharItem item:items){
                font.addChar(item);
            }
            adapter.addItems(items);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onAddText(String text) {
            addChars(text);
        }
    };

    /**
     * A stored path is copied before scaling so the item keeps font units; the scale is canvas
     * size over fontSize, e.g. a 400 px canvas and fontSize 100 gives 4. smooth picks an animated
     * scroll over a jump.
     */
    private void selectItem(int position,boolean smooth){
        currentItem= (CharItem) adapter.getItem(position);
        paintView.setCharValue(String.valueOf(currentItem.character));
        if(currentItem.hasSource()){
            Path src=currentItem.getPath().copy();
            float scale=getContext().getResources().getDimensionPixelSize(R.dimen.font_paint_size)/(float) font.fontSize;
            src.scale(scale,scale);
            paintView.setPath(src);
        }else
            paintView.clearPaths();
        currentPosition=position;
        if(smooth)
            gridView.smoothScrollToPosition(position);
        else
            gridView.setSelection(position);
    }

    /**
     * Scans from the position after currentPosition for the first item without a source. If none
     * is found, currentPosition ends at getCount, nothing is newly selected, and currentItem is
     * left at the last item examined.
     */
    private void selectNextUnfinished(boolean smooth){
        for (++currentPosition;currentPosition< adapter.getCount();currentPosition++){
            currentItem= (CharItem) adapter.getItem(currentPosition);
            if(!currentItem.hasSource()){
                selectItem(currentPosition,smooth);
                break;
            }
        }
    }
    /**
     * Shows only the stop button and runs one round; AutoCreateTask calls this again to chain the
     * next round.
     */
    private void startAuto(){
        stopButton.setVisibility(View.VISIBLE);
        autoButton.setVisibility(View.GONE);
        clearButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.GONE);
        autoRunning=true;
        new AutoCreateTask().executeOnExecutor(RenneriaCNCApp.executor);
    }

    /**
     * SparseArray iterates in ascending character order, so items join the grid sorted while the
     * description keeps text order, e.g. "cab" adds a, b, c to the grid and "cab" to the
     * description.
     */
    private void addChars(String text){
        StringBuffer additional=new StringBuffer();
        SparseArray<CharItem> array=new SparseArray<>();
        for(int i=0,count=text.length();i<count;i++){
            char ch=text.charAt(i);
            // Spaces, repeats within the text and characters the grid already has are all skipped.
            if(ch==' ')
                continue;
            if(array.get(ch,null)!=null)
                continue;
            if(adapter.containsChar(ch))
                continue;
            array.append(ch,new CharItem(ch));
            additional.append(ch);
        }
        font.appendDescription(additional.toString());
        for (int i=0;i<array.size();i++){
            adapter.addItem(array.valueAt(i));
        }
        // Clears any search filter so the new items show; the scan starts after the current
        // position, so earlier unfinished items are passed over.
        adapter.setFilter(null);
        selectNextUnfinished(true);
    }

    /**
     * Only flips the flag and buttons; a round already on the executor still finishes and commits.
     */
    private void stopAuto(){
        autoRunning=false;
        stopButton.setVisibility(View.GONE);
        autoButton.setVisibility(View.VISIBLE);
        clearButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.VISIBLE);
    }

    /**
     * Scale is the inverse of selectItem's, e.g. fontSize 100 on a 400 px canvas gives 0.25, so
     * drawn points return to font units. With no paths, points and commands stay null.
     */
    private void commitCurrent(){
        if(currentItem==null)
            return;
        List<Path> paths=paintView.getGcodeFontPaths();
        float[] points=null;
        byte[] commands=null;
        // scale each path from view pixels to font units and concatenate points and commands
        for(int i=0,count=paths.size();i<count;i++){
            Path path=paths.get(i);
            float scale=font.fontSize/(float)getContext().getResources().getDimensionPixelSize(R.dimen.font_paint_size);
            path.scale(scale,scale);
            float[] newPoints=path.toArray();
            byte[] newCommands=path.getCommands();
            if(points==null)
                points=newPoints;
            else{
                // Grows the array and appends after the old length c, e.g. 6 values then 4 gives
                // 10 with the second path starting at index 6.
                int c=points.length;
                points=Arrays.copyOf(points,c+newPoints.length);
                System.arraycopy(newPoints,0,points,c,newPoints.length);
            }
            if(commands==null)
                commands=newCommands;
            else{
                int c=commands.length;
                commands=Arrays.copyOf(commands,c+newCommands.length);
                System.arraycopy(newCommands,0,commands,c,newCommands.length);
            }
        }
        currentItem.release();
        currentItem.points=points;
        currentItem.commands=commands;

        // The item records a file only when saveChar returns one.
        File file= FontUtils.saveChar(currentItem);
        if(file!=null)
            currentItem.setFile(file);
        // Clears the canvas and redraws the grid so the cell shows the new glyph before moving on.
        paintView.clearPaths();
        adapter.notifyDataSetChanged();
        selectNextUnfinished(true);
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the grid and canvas, applies the stored scale and pen width, and starts LoadTask;
        // the progress bar stays until LoadTask finishes.
        View view=inflater.inflate(R.layout.layout_edit_font,container,false);
        gridView= (GridView) view.findViewById(R.id.gridView);
        gridView.setAdapter(adapter=new CharAdapter(getContext()));
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(this);
        SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(getContext());

        paintView= (PaintView) view.findViewById(R.id.paintView);
        paintView.setType(3);
        // Stored as a percentage, e.g. 150 gives 1.5; the default 100 gives 1.0.
        float scale=pref.getInt("scale_paint_view",100)/100f;
        int penWidth=pref.getInt("pen_width_paint_view",10);
        paintView.setScale(scale);
        paintView.setPenWidth(penWidth);
        progressBar= (ProgressBar) view.findViewById(R.id.progressBar);
        view.findViewById(R.id.btnDoneEdit).setOnClickListener(this);
        stopButton= (Button) view.findViewById(R.id.btnStop);
        autoButton= (Button) view.findViewById(R.id.btnAuto);
        clearButton= (Button) view.findViewById(R.id.btnClear);
        doneButton= (Button) view.findViewById(R.id.btnDone);
        moreButton= (Button) view.findViewById(R.id.btnMore);
        stopButton.setOnClickListener(this);
        autoButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
        new LoadTask().executeOnExecutor(RenneriaCNCApp.executor,sourceText);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        adapter.refresh();
        // font is null when setSource was never called.
        if(font!=null)
            font.release();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectItem(i,false);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {

    }

    @Override
    public void onScroll(AbsListView absListView, int first, int visibleCount, int total) {
        // after scrolling more than a screen, release items that are no longer visible
        if(Math.abs(first-lastFirstVisible)>visibleCount){
            // Runs only after the first visible position moved by more than a screenful since the
            // last sweep, e.g. 12 visible cells and a jump from 0 to 13. Items are matched by
            // their index field against the grid's visible range.
            int end=adapter.getCount();
            for (int i=0;i<end;i++){
                CharItem item= (CharItem) adapter.getItem(i);
                if(item.index<gridView.getFirstVisiblePosition()||item.index>gridView.getLastVisiblePosition())
                    item.release();
            }
            lastFirstVisible=first;
        }
    }

    /**
     * Builds charItems off the main thread; only applyLoaded reads it, after doInBackground
     * returns.
     */
    private class LoadTask extends AsyncTask<StringBuffer,Object,Boolean>{
        private SparseArray<CharItem> charItems=new SparseArray<>();

        @Override
        protected Boolean doInBackground(StringBuffer... params) {
            StringBuffer sourceText=params[0];
            charItems.clear();
            try {
                font.reload();
            }catch (Exception e){
                e.printStackTrace();
            }
            // Without source text, the font's stored characters come first and the asset text, or
            // an empty buffer if that is null, is scanned next. The description is appended in
            // every case, so its characters always appear.
            if(sourceText==null){
                final List<CharItem> allChars= font.getAllChars();
                int count=allChars.size();
                for (int i=0;i<count;i++){
                    CharItem charItem=allChars.get(i);
                    charItems.append(charItem.character,charItem);
                }
            }
            if(sourceText==null)
                sourceText= font.readAssetText(RenneriaCNCApp.getAppContext());
            if(sourceText==null)
                sourceText=new StringBuffer();
            String description= font.getDescription();
            if(!TextUtils.isEmpty(description)){
                sourceText.append(description);
            }

            if(sourceText!=null) {
                for (int i = 0, count = sourceText.length(); i < count; i++) {
                    char ch = sourceText.charAt(i);
                    CharItem charItem = charItems.get(ch, null);
                    // Whitespace and characters already collected are skipped, so each character
                    // appears once and a stored glyph is never replaced by an empty item.
                    if (ch == '\n' || ch == '\r' || ch == '\t' || ch == '\f' || ch == ' ')
                        continue;
                    if(charItem != null)
                        continue;
                    charItem = new CharItem(ch);
                    charItems.append(ch, charItem);
                }
            }
            return true;
        }

        /**
         * Runs on the main thread: resets the adapter, adds items in ascending character order,
         * and selects the first item without a path without animating.
         */
        protected void applyLoaded(Boolean result){
            progressBar.setVisibility(View.GONE);
            adapter.refresh();
            adapter.setScale(font.fontSize);
            for(int i=0;i<charItems.size();i++){
                CharItem item=charItems.valueAt(i);
                adapter.addItem(item);
            }
            adapter.setFilter(null);

            currentPosition=-1;
            selectNextUnfinished(false);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            applyLoaded(result);
        }
    }

    /**
     * Pushes every item with a source into the font in the background, saves with this task as
     * listener, then releases the font. onProgress is called on the worker thread, so
     * publishProgress carries the value to the main thread.
     */
    private class SaveTask extends AsyncTask<Object,Float,Boolean> implements GcodeFont.SaveListener{
        ProgressDialog dialog;
        @Override
        protected Boolean doInBackground(Object... params) {
            for(int i=0,count=adapter.getCount();i<count;i++){
                CharItem item= (CharItem) adapter.getItem(i);
                if(item.hasSource()){
                    font.addChar(item);
                }
            }
            boolean result= font.saveToFile(this);
            font.release();
            return result;
        }

        @Override
        public void onProgress(float progress) {
            publishProgress(progress);
        }

        /**
         * saved is set whatever the save result; FontUtils.deleteAll runs after leaving the
         * screen.
         */
        protected void onSaved(Boolean result){
            saved=true;
            dialog.dismiss();
            dialog=null;
            if(hasSourceText){
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }else
                getActivity().onBackPressed();
            FontUtils.deleteAll();
        }
        protected void showProgress(Float... values){
            dialog.setMax(100);
            // The value is a fraction, e.g. 0.37 shows as 37 of 100.
            dialog.setProgress((int)(values[0]*100f));
        }
        protected void onPreExecute() {
            dialog=new ProgressDialog(getContext());
            dialog.setTitle(R.string.save);
            dialog.setMessage(getString(R.string.saving_font));
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }


        @Override
        protected void onProgressUpdate(Float... values) {
            showProgress(values);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            onSaved(result);
        }
    }

    /**
     * One auto round: generates canvas paths for the current character in the background, then
     * commits them on the main thread.
     */
    private class AutoCreateTask extends AsyncTask{



        @Override
        protected Object doInBackground(Object[] objects) {
            paintView.generatePathsFromText();
            return null;
        }



        protected void onPostExecute(Object s) {
            commitCurrent();
            // Once the scan has run past the last item, auto mode ends; otherwise another round
            // starts only while autoRunning holds.
            if(currentPosition>=adapter.getCount()) {
                stopAuto();
                return;
            }
            if(autoRunning)
                startAuto();
        }
    }
}
