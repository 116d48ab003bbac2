/*
 * Holds one page layout and is serialized whole into the "pageInfo" Intent extra, so it can pass
 * between screens. Lengths are in millimetres and NotePreview converts them to pixels. fontSize is
 * a percentage applied to the line gap, and fontPath lists the font files loaded for a note.
 */
package com.renneria.kenjoycnc.drawTools;

import com.renneria.kenjoycnc.NotProguard;

import java.io.Serializable;

@NotProguard
public class PageInfo implements Serializable {
    public String name;
    public float pageWidth;
    public float pageHeight;
    public float lineGap;
    public float topGap;
    public float bottomGap;
    public float leftGap;
    public float rightGap;
    public float fontSize;
    /**
     * The extra gap between glyphs, in millimetres, added after each drawn glyph.
     */
    public float space;
    /**
     * Each entry is loaded as one GcodeFont; entries that fail to load are skipped by the code
     * that reads them.
     */
    public String[] fontPath;

    public float getBottomGap() {
        return bottomGap;
    }

    public String[] getFontPath() {
        return fontPath;
    }

    public float getFontSize() {
        return fontSize;
    }

    public float getLeftGap() {
        return leftGap;
    }

    public float getLineGap() {
        return lineGap;
    }

    public String getName() {
        return name;
    }

    public float getPageHeight() {
        return pageHeight;
    }

    public float getPageWidth() {
        return pageWidth;
    }

    public float getRightGap() {
        return rightGap;
    }

    public float getSpace() {
        return space;
    }

    public float getTopGap() {
        return topGap;
    }

    public void setBottomGap(float bottomGap) {
        this.bottomGap = bottomGap;
    }

    public void setFontPath(String[] fontPath) {
        this.fontPath = fontPath;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public void setLeftGap(float leftGap) {
        this.leftGap = leftGap;
    }

    public void setLineGap(float lineGap) {
        this.lineGap = lineGap;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageHeight(float pageHeight) {
        this.pageHeight = pageHeight;
    }

    public void setPageWidth(float pageWidth) {
        this.pageWidth = pageWidth;
    }

    public void setRightGap(float rightGap) {
        this.rightGap = rightGap;
    }

    public void setSpace(float space) {
        this.space = space;
    }

    public void setTopGap(float topGap) {
        this.topGap = topGap;
    }

    /**
     * The name alone is this layout's string form.
     */
    @Override
    public String toString() {
        return name;
    }
}
