/*
 * Backs a font list: holds GcodeFont objects in order and binds each row to a preview of the first
 * character, the name and character count, the title with modification time, and the remark. Fonts
 * are added with or without an immediate refresh, and removeFont and releaseAll call release on
 * the fonts they touch.
 */
package com.renneria.kenjoycnc.drawTools.gcodeFonts;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renneria.kenjoycnc.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for fonts. When checkable, each row's checkbox writes straight into
 * GcodeFont.selected.
 */
public class FontAdapter extends BaseAdapter{
    private List<GcodeFont> fonts=new ArrayList<>();
    private Context context;
    private boolean checkable;

    /**
     * The font is read from the checkbox tag when it changes, so one listener serves every
     * recycled row.
     */
    private CompoundButton.OnCheckedChangeListener checkListener=new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            GcodeFont font= (GcodeFont) compoundButton.getTag();
            font.selected=b;
        }
    };

    public FontAdapter(Context context){
        this.context=context;
    }

    public FontAdapter(Context context,List<GcodeFont> fonts){
        this(context);
        // The given fonts are copied into the adapter's own list, so later changes to the caller's
        // list are not seen.
        this.fonts.addAll(fonts);
    }

    /**
     * The removed font is released before it is returned.
     */
    public GcodeFont removeFont(int index){
        GcodeFont font=fonts.remove(index);
        font.release();
        notifyDataSetChanged();
        return font;
    }

    public void releaseAll(){
        for (GcodeFont font:fonts)
            font.release();
        notifyDataSetChanged();
    }

    /**
     * Pass false when adding many, then call notifyDataSetChanged once, as the download list does.
     */
    public void addFont(GcodeFont font,boolean notify){
        fonts.add(font);
        if(notify)
            notifyDataSetChanged();
    }

    /**
     * Only rows inflated after this call are affected, since the checkbox setup happens when a row
     * view is first created.
     */
    public void setCheckable(boolean checkable){
        this.checkable=checkable;
    }

    public GcodeFont getFont(int index){
        return fonts.get(index);
    }

    /**
     * Returns fileName of every font whose selected flag is set, in list order.
     */
    public String[] getSelectedPaths(){
        List<String> strList=new ArrayList<>();
        for (GcodeFont font:fonts)
            if(font.selected)
                strList.add(font.fileName);
        return strList.toArray(new String[strList.size()]);
    }

    @Override
    public int getCount() {
        return fonts.size();
    }

    @Override
    public Object getItem(int i) {
        return fonts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    private class Holder{
        private PathView pathView;
        private TextView nameView,authorView,descView;
        private CheckBox checkBox;
    }
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if(view==null){
            view= LayoutInflater.from(context).inflate(R.layout.layout_font_item,viewGroup,false);
            holder=new Holder();
            holder.pathView= (PathView) view.findViewById(R.id.paintView);
            holder.nameView= (TextView) view.findViewById(R.id.tvName);
            holder.authorView= (TextView) view.findViewById(R.id.tvAuthor);
            holder.descView= (TextView) view.findViewById(R.id.tvDesc);
            holder.checkBox= (CheckBox) view.findViewById(R.id.cbSelected);
            if(checkable)
                holder.checkBox.setOnCheckedChangeListener(checkListener);
            else
                holder.checkBox.setVisibility(View.GONE);
            view.setTag(holder);
        }else
            holder= (Holder) view.getTag();
        GcodeFont font=fonts.get(i);
        // The preview is the first character's path scaled by fontSize; a font with no characters
        // leaves the path view untouched.
        if(font.getCharCount()>0){
            holder.pathView.setPath(font.getFirstChar().getPath(), font.fontSize);
        }

        // Name and character count fill the placeholders of the font_list_item_name string.
        holder.nameView.setText(MessageFormat.format(context.getString(R.string.font_list_item_name),font.name,font.getCharCount()));
        if(font.date!=null){
            // With a date, the title and a year/month/day hours:minutes stamp fill the
            // author_modifi string; otherwise only the title shows.
            CharSequence date=DateFormat.format("yyyy/MM/dd HH:mm",font.date);
            holder.authorView.setText(MessageFormat.format(context.getString(R.string.author_modifi),font.title,date));
        }else
            holder.authorView.setText(font.title);

        holder.descView.setText(font.remark);

        // The tag is set before setChecked, so a listener call during binding writes this row's
        // own state back to this font, not the previous one's.
        holder.checkBox.setTag(font);
        holder.checkBox.setChecked(font.selected);
        return view;
    }
}
