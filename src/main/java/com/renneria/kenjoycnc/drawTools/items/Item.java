/*
 * Base for shapes drawn by dragging. setStart stores the anchor in x and y and creates a fresh
 * android Path and a matchPath from Path.obtain(), both starting there. Subclasses rebuild the
 * paths in update, so setStart must be called first.
 */
package com.renneria.kenjoycnc.drawTools.items;

import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

public abstract class Item {
    protected android.graphics.Path path;
    protected Path matchPath;
    protected float x, y;

    public void clear() {

    }

    public void update(float x, float y) {

    }

    public Path getMatchPath() {
        return matchPath;
    }

    public void setStart(float x, float y) {
        this.x = x;
        this.y = y;

        path = new android.graphics.Path();
        matchPath = Path.obtain();

        path.moveTo(x, y);
        matchPath.moveTo(x, y);
    }

    public android.graphics.Path getPath() {
        return path;
    }
}
