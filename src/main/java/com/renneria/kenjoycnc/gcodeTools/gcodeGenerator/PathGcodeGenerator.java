/*
 * Turns a list of paths into G-code, optionally reordering them first to cut travel. generate may
 * run optimizePathOrder, which replaces the paths field, then walks each path's segments: a move
 * segment raises the tool, rapids to the point and lowers it, and a line segment becomes a feed
 * move. Progress reaches the listener as 0 to 0.1 for splitting, 0.1 to 0.8 for ordering and 0.8
 * to 1 for output. Tolerance is held in pixels and compared as a squared distance.
 */
package com.renneria.kenjoycnc.gcodeTools.gcodeGenerator;

import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PathGcodeGenerator extends AbstractGcodeGenerator {

    private List<Path> paths;

    // 移动公差
    protected float tolerance = 0.1f;

    // 是否优化路径排序
    protected boolean optimize = false;

    // 曲线处理进度监听器
    public interface ProcessListener {
        void onProgress(float progress);
    }

    public PathGcodeGenerator(List<Path> paths) {
        this(paths, GcodeToolsSettings.getInstance().toolSize, true);
    }

    /**
     * The tolerance argument is in millimetres and is stored converted to pixels by
     * GcodeToolsSettings.mmToPixels; the one-argument constructor passes the tool size and enables
     * ordering.
     */
    public PathGcodeGenerator(List<Path> paths, float tolerance, boolean optimize) {
        this.paths = paths;

        // 移动公差
        this.tolerance = GcodeToolsSettings.mmToPixels(tolerance);

        this.optimize = optimize;
    }

    /**
     * 曲线两个点距离在公差内
     */
    private boolean isWithinTolerance(float[] p1, float[] p2) {
        float dx = p1[0] - p2[0];
        float dy = p1[1] - p2[1];
        // Squares both sides to skip the square root: with tolerance 2, points (0,0) and (1,1)
        // give 2 <= 4, so they count as touching.
        return (dx * dx + dy * dy) <= (tolerance * tolerance);
    }

    private float squaredDistance(float[] p1, float[] p2) {
        float dx = p1[0] - p2[0];
        float dy = p1[1] - p2[1];
        return dx * dx + dy * dy;
    }

    /**
     * 遍历曲线 并生成Gcode
     */
    @Override
    public void generate() {
        super.generate();

        if (optimize) {
            // 优化移动路径的指令数量
            optimizePathOrder();
            // A cancelled optimisation can leave released paths in the list.
            if (cancelled) {
                return;
            }
        }

        Iterator<Path> iter = paths.iterator();
        float[] c = new float[2];

        int i = 0;
        // NaN never equals any coordinate, so the first point is never skipped; the last point
        // carries over between paths.
        float lastX = Float.NaN;
        float lastY = Float.NaN;

        // 遍历曲线
        while (iter.hasNext()) {
            Path.PathIterator pathIterator = iter.next().iterator();
            // 遍历曲线的线段
            while (!pathIterator.isDone()) {
                byte p = pathIterator.currentSegment(c);

                // A point equal to the previous one is dropped, including a path's opening move
                // that lands where the last path ended, so the tool stays down and both paths are
                // cut as one.
                if (c[0] == lastX && c[1] == lastY) {
                    pathIterator.next();
                    continue;
                }

                lastX = c[0];
                lastY = c[1];

                // Segment 0 is a move and 1 a line, as in optimizePathOrder; any other value emits
                // nothing.
                switch (p) {
                    case 0:
                        // 快速提刀 x y 移动到移动到指定位置
                        raiseTool();
                        appendMove(gcode, c, true);
                        // 换行
                        gcode.append(settings.lineEnding);

                        // 下刀
                        lowerTool();

                        break;
                    case 1:
                        // 切割进给速度 以线性速度移动到指定位置
                        appendMove(gcode, c, false);
                        // 换行
                        gcode.append(settings.lineEnding);
                        break;
                }

                // 切换到另一个曲线段
                pathIterator.next();

                if (cancelled) {
                    return;
                }
            }

            i++;
            if (listener != null) {
                // Output fills the last fifth of progress: with 5 paths, finishing the second
                // reports 0.8 + 0.2 * 2/5 = 0.88.
                listener.onProgress(0.8f + 0.2f * ((float) i / (float) paths.size()));
            }
        }

        appendFooter();
    }

    public List<Path> getPaths() {
        return paths;
    }

    /**
     * Two passes: every path is split at its moves into single-stroke paths from Path.obtain and
     * the originals are released, then strokes are chained greedily from the first, each time
     * taking the unvisited stroke with the nearest start or end. A stroke whose start lies within
     * tolerance of the current end is appended into the previous path and released. The ordered
     * list replaces paths only when both passes finish.
     */
    public void optimizePathOrder() {
        List<Path> expandedPaths = new ArrayList<>();
        /*
            split every path into its single subpaths
         */
        {
            float c[] = new float[2];
            // Float so i / totalPaths divides as a fraction: with 4 paths, i = 2 reports 0.05.
            float totalPaths = paths.size();

            Path expandedPath = null;
            for (int i = 0; i < totalPaths; i++) {
                Path p = paths.get(i);
                Path.PathIterator pi = p.iterator();
                while (!pi.isDone()) {
                    int seg = pi.currentSegment(c);
                    switch (seg) {
                        case 0: {
                            // A move closes the stroke being built; the final stroke is added
                            // after the loop.
                            if (expandedPath != null) {
                                expandedPaths.add(expandedPath);
                            }

                            expandedPath = Path.obtain();
                            expandedPath.moveTo(c[0], c[1]);
                            break;

                        }
                        case 1: {
                            // i决定了我们走那条路径 c决定了我们在这条路径上画到哪个点
                            expandedPath.lineTo(c[0], c[1]);
                            break;
                        }
                    }

                    pi.next();
                }

                p.release();
                if (listener != null) {
                    listener.onProgress((i / totalPaths) * 0.1f);
                }

                if (cancelled) {
                    return;
                }
            }

            if (expandedPath != null) {
                expandedPaths.add(expandedPath);
            }

            paths = expandedPaths;
        }

        /*
            greedy nearest-neighbour ordering, joining paths whose ends meet within tolerance
         */
        {
            float[] c1 = new float[2];
            float[] c2 = new float[2];
            float[] c3 = new float[2];

            float totalPaths = paths.size();

            List<Path> tour = new ArrayList<>();
            Path nextPath;

            // An empty list leaves nextPath null, so the loop is skipped and paths becomes the
            // empty tour.
            nextPath = paths.isEmpty() ? null : paths.remove(0);

            while (nextPath != null) {
                if (!tour.isEmpty()) {
                    // 得到最后一个路径上的终点坐标
                    Path lastPath = tour.get(tour.size() - 1);
                    lastPath.getEndPoint(c1);
                    // 获取接下来的路径的起点坐标
                    nextPath.getStartPoint(c2);
                    // 如果起点和终点在公差内 那么将这两个路径合并
                    if (isWithinTolerance(c1, c2)) {
                        lastPath.append(nextPath);
                        nextPath.release();
                        // The merged path becomes current, so the next search starts from its new
                        // end.
                        nextPath = lastPath;
                    } else {
                        tour.add(nextPath);
                    }
                } else {
                    tour.add(nextPath);
                }

                // 得到终点坐标
                nextPath.getEndPoint(c1);

                float dstSquared = Float.MAX_VALUE;
                Path path;
                Path minPath = null;
                int minI = -1;
                boolean minAtEnd = false;
                // Scans from the back; the strict less-than keeps the first found on equal
                // distance, so the highest index wins, and the scan stops at the first end within
                // tolerance since that stroke will be merged.
                for (int i = paths.size() - 1; i >= 0; i--) {
                    // 遍历下一条path
                    path = paths.get(i);
                    path.getStartPoint(c2);
                    // Check if the path's end point is closer.
                    path.getEndPoint(c3);

                    // 当前终点到这段path起点的距离
                    float d1 = squaredDistance(c1, c2);
                    // 当前终点到这段path终点的距离
                    float d2 = squaredDistance(c1, c3);
                    // 获取这段path起点和终点中距离最短的
                    float d = Math.min(d1, d2);
                    if (d < dstSquared) {
                        // 终点更近时需要反转这段path
                        minAtEnd = d2 < d1;
                        // 检查这个点是否在公差内
                        boolean fast = d <= (tolerance * tolerance);
                        if (fast) {
                            minPath = path;
                            minI = i;
                            break;
                        }

                        dstSquared = d;
                        minPath = path;
                        minI = i;
                    }
                }

                nextPath = minPath;

                if (nextPath != null) {
                    // Reversing makes the nearer end the start, which is the point the merge test
                    // at the top of the loop checks.
                    if (minAtEnd) {
                        // 需要调整该曲线片段的点的顺序,使得第一个点是离我们近的
                        nextPath.reverse();
                    }

                    // Remove the path from the unvisited list now that we've decided to visit it.
                    paths.remove(minI);
                }

                if (listener != null) {
                    // totalPaths was counted before the first stroke was taken: 10 strokes with 8
                    // left report 0.7 * 0.2 + 0.1 = 0.24.
                    listener.onProgress(0.7f * ((totalPaths - paths.size()) / totalPaths) + 0.1f);
                }

                if (cancelled) {
                    return;
                }
            }

            // Keep the paths in the order they are visited.
            paths = tour;
        }
    }
}
