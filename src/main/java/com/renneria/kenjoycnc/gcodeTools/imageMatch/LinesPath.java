/*
 * Turns a binary image into straight scan-line strokes. Rows (scanHorizontal) or columns
 * (scanVertical) are read every step pixels in alternating direction, and each run of pixels equal
 * to 1 becomes a path with one move to the run's first pixel and one line to the pixel that ends
 * it. Alternating direction puts the end of one line on the same side as the start of the next.
 */
package com.renneria.kenjoycnc.gcodeTools.imageMatch;

import java.util.ArrayList;
import java.util.List;

public class LinesPath {

    private int width;
    private int height;

    private byte[] pixels;

    // distance between scan lines, at least 1
    private int step;

    // quit processing
    private boolean cancelled = false;

    public LinesPath(byte[] binaryPixels, int imageWidth, int step)
    {
        this.pixels = binaryPixels;
        this.width = imageWidth;
        // Integer division: pixels past the last full row are never read; the array is row-major,
        // index y * width + x.
        this.height = binaryPixels.length / width;
        this.step = step;
        // A step of 0 or less falls back to 1, so every row or column is scanned.
        if (this.step <= 0) {
            this.step = 1;
        }
    }

    public List<Path> scanHorizontal()
    {
        int index;
        boolean back = false;
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        Path path = null;

        // 曲线路径
        List<Path> paths = new ArrayList<>();

        for (y = 0; y < h; y+=step)
        {
            for (int i = 0; i < w; i++)
            {
                if (cancelled) {
                    return paths;
                }

                if (back) {
                    // Every second scanned row runs right to left, so i counts from the right
                    // edge.
                    x = w - 1 - i;
                } else {
                    x = i;
                }

                // 得到黑色像素
                index = y * w + x;
                // Only the value 1 counts as filled; any other value ends a run. For a forward row
                // 0 0 1 1 1 0 the run gives moveTo(2, y) and lineTo(5, y), ending on the first
                // unfilled pixel.
                if (pixels[index] == 1)
                {
                    // 起始点
                    if (path == null) {
                        // 获得路径
                        path = Path.obtain();
                        // 移动到这些个点
                        path.moveTo(x, y);
                    }
                } else if (path != null)
                {
                    // 画线到结束点
                    path.lineTo(x, y);
                    // 将路径保存到集合中
                    paths.add(path);
                    // 路径置空，以便下次获取
                    path = null;
                }
            }

            // A run reaching the row's edge is closed at the last x read, w - 1 on a forward row
            // or 0 on a backward one.
            if (path != null)
            {
                // 画线到结束点
                path.lineTo(x, y);
                // 将路径保存到集合中
                paths.add(path);
                // 路径置空，以便下次获取
                path = null;
            }

            // 下一行是否为逆序扫描
            back = !back;
        }

        return paths;
    }

    public List<Path> scanVertical()
    {
        int index;
        boolean back = false;
        int x = 0;
        int y = 0;
        int w = width;
        int h = height;
        Path path = null;
        // 曲线路径
        List<Path> paths = new ArrayList<>();

        // 竖向进行扫描
        for (x = 0; x < w; x+=step)
        {
            for (int i = 0; i < h; i++)
            {
                if (cancelled) {
                    return paths;
                }

                if (back) {
                    y = h - 1 - i;
                } else {
                    y = i;
                }

                // 查询黑色像素
                index = y * w + x;
                // 遍历所有的黑色像素 如果黑色像素没有闭合 那么久生成路径保存
                if (pixels[index] == 1)
                {
                    // 需要一个路径
                    if (path == null) {
                        path = Path.obtain();
                        // 从该点开始
                        path.moveTo(x, y);
                    }
                } else if (path != null)
                {
                    // 画线到这些个点
                    path.lineTo(x, y);
                    paths.add(path);
                    path = null;
                }
            }

            // A run reaching the column's end is closed at y = h - 1 going down or 0 going up.
            if (path != null)
            {
                path.lineTo(x, y);
                paths.add(path);
                path = null;
            }

            // 下一列是否为逆序扫描
            back = !back;
        }

        return paths;
    }

}
