/*
 * Previews data in an OpenGL ES 1.x view: traced paths drawn as line segments, or a point list
 * drawn as single points, in an orthographic 2D projection with pinch zoom and drag panning.
 * setPaths and setDots shift the data so its bounding box starts at (0, 0), build vertex and
 * colour arrays, recompute the bounds and the origin marker, and set dirty flags. On the GL
 * thread, onDrawFrame copies those arrays into direct buffers on the next frame and draws them
 * while hasData is set. The chosen origin corner from setOrigAlign is drawn as a marker and
 * subtracted from the data handed out by getGcodePaths and getDots, so exported coordinates are
 * relative to that corner. A paths list becomes owned by the view: a list it replaces is released
 * through GcodeToolsUtils.
 */
package com.renneria.kenjoycnc.gcodeTools;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.math.MathUtils;
import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.FloatArray;
import com.renneria.kenjoycnc.utils.Utils;
import com.renneria.kenjoycnc.virtual.VisualizerUtils;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PreviewView extends GLSurfaceView implements GLSurfaceView.Renderer,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {
    /**
     * Static, so it is shared by every instance. It is reset to defaultZoom whenever new bounds
     * are applied.
     */
    public static float zoom = 1f;

    private final float minZoom = 1f;
    private final float maxZoom = 30f;
    private final float defaultZoom = 1f;

    /**
     * Number of 2D vertices in the arrays, -1 until data is set; paths give two vertices per
     * segment, dots one per point.
     */
    private int vertexCount = -1;

    /**
     * Model units per screen pixel, used by onScroll to turn finger movement into camera movement.
     */
    private float xScale = 1f, yScale = 1f;

    private int viewWidth;
    private int viewHeight;

    /**
     * Width over height; setupPerspective widens or narrows the x range by it.
     */
    private float aspectRatio;

    private Vector3 cameraPosition;
    private Vector3 upVector;
    private Vector3 rightVector;
    private Vector3 center;
    private Vector3 rotation;
    /**
     * Position of the chosen origin in the shifted model coordinates; getGcodePaths and getDots
     * subtract it.
     */
    private Vector3 originOffset;
    private Vector3 minCorner;
    private Vector3 maxCorner;

    private float objectWidth;
    private float objectHeight;

    /**
     * fitScale fits the bounds into 90% of the view; modelScale = fitScale * zoom is applied every
     * frame.
     */
    private float fitScale;
    private float modelScale;

    private int origAlign = 3; //坐标参考，0:左上角, 1:右上角, 2:左下角, 3:右下角, 4:中心

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleDetector;
    private OriginModel originModel;
    /**
     * Staging arrays filled by the build methods and nulled once copied into the GL buffers.
     */
    private float[] vertices = null;
    private float[] dots;
    private byte[] colors = null;
    private List<Path> paths;

    private FloatBuffer vertexBuffer = null;
    private ByteBuffer colorBuffer = null;

    /**
     * Set by setPaths and setDots, cleared in drawObjects after the upload on the GL thread.
     */
    private boolean colorsDirty = false;
    private boolean positionsDirty = false;

    /**
     * Gates all drawing; each setter clears it first and sets it only after arrays and bounds are
     * ready.
     */
    private boolean hasData = false;

    public PreviewView(Context context) {
        super(context);

        initView();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    /**
     * Also empties the shared Path.POOL; the dots field is left as is.
     */
    public void clear() {
        // Releases the paths list before dropping it; with hasData false nothing is drawn until
        // new data is set.
        GcodeToolsUtils.releasePaths(paths);
        Path.POOL.clear();
        paths = null;

        if (colorBuffer != null) {
            colorBuffer.clear();
            colorBuffer = null;
        }

        if (vertexBuffer != null) {
            vertexBuffer.clear();
            vertexBuffer = null;
        }

        hasData = false;
    }

    /**
     * An orthographic projection: y spans -0.51 to 0.51 and x that times aspectRatio, so a 1080 x
     * 1920 view (aspect 0.5625) spans about ±0.287 in x.
     */
    private void setupPerspective(GL10 gl) {
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        gl.glOrthof(-0.51f * aspectRatio, 0.51f * aspectRatio, -0.51f, 0.51f,
                -10f, 10f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    /**
     * Needs paths to be set, since the loop reads it directly. With origin offset (40, 0), a point
     * at (40, 0) is exported as (0, 0) and one at (0, 20) as (-40, 20).
     */
    public List<Path> getGcodePaths() {
        // Copies: the generator releases the paths it sorts, and the preview keeps its own for
        // the next export
        List<Path> copies = new ArrayList<>();
        for (Path path : paths) {
            copies.add(path.copy());
        }
        // Only the copies are shifted; the preview keeps its own coordinates.
        GcodeToolsUtils.translatePaths(copies, -originOffset.x, -originOffset.y);

        return copies;
    }

    public int getNumberOfVertices() {
        return vertexCount;
    }

    private void drawOrigin(GL10 gl) {
        // The marker is repositioned every frame, so a new setOrigAlign shows on the next frame.
        originModel.position.set(originOffset);
        originModel.draw(gl);
    }

    /**
     * With rotation all zero, as initView sets it, this gives (1, 0, 0) and computeUpVector gives
     * (0, 1, 0).
     */
    private void computeRightVector() {
        float x = MathUtils.cos(rotation.x);
        float z = MathUtils.sin(rotation.x);
        float y = z * MathUtils.sin(rotation.y);
        z *= MathUtils.cos(rotation.y);
        rightVector = new Vector3(x, y, z);
        rightVector.normalize();
    }

    private void computeUpVector() {
        float y = MathUtils.cos(rotation.y);
        float z = MathUtils.sin(rotation.y);
        upVector = new Vector3(0.0f, y, z);
        upVector.normalize();
    }

    /**
     * RectF top is taken as the minimum y. For bounds (0, 0, 40, 20) the object is 40 x 20 and the
     * origin marker is scaled to 20, the shorter side.
     */
    private void updateBounds(RectF bound) {
        minCorner = new Vector3(bound.left, bound.top, 0f);
        maxCorner = new Vector3(bound.right, bound.bottom, 0f);

        center = VisualizerUtils.findCenter(minCorner, maxCorner);

        final float dim = 0.9f;
        fitScale = VisualizerUtils.findScaleFactor(viewWidth, viewHeight, minCorner, maxCorner, dim);

        // New data always starts at the fitted view: zoom is reset here and the pan is reset
        // below.
        zoom = defaultZoom;
        modelScale = fitScale * zoom;

        xScale = VisualizerUtils
                .unitsPerPixel(minCorner.x, maxCorner.x, viewWidth);
        yScale = VisualizerUtils
                .unitsPerPixel(minCorner.y, maxCorner.y, viewHeight);

        // Setup the origin
        objectWidth = maxCorner.x - minCorner.x;
        objectHeight = maxCorner.y - minCorner.y;

        float length = Math.min(objectWidth, objectHeight);
        originModel.setScale(length);

        // Translating by -1.5 puts z = 0 data at depth -1.5, inside the -10 to 10 range of the
        // projection.
        cameraPosition.set(0, 0, 1.5f);

        // Re-applies the stored corner so the origin offset follows the new width and height.
        setOrigAlign(origAlign);
    }

    private void drawObjects(GL10 gl) {
        // Runs on the GL thread, so buffers are filled there from arrays the setters prepared.
        if (colorsDirty) {
            uploadColors(gl);
            colorsDirty = false;
        }

        if (positionsDirty) {
            uploadPositions(gl);
            positionsDirty = false;
        }

        gl.glLineWidth(1f);
        gl.glPointSize(1f);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // Four unsigned bytes of colour and two floats of position per vertex, matching the build
        // methods.
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);

        // GL_LINES pairs consecutive vertices into segments; with no paths the vertices are drawn
        // as points.
        if (paths != null) {
            gl.glDrawArrays(GL10.GL_LINES, 0, vertexCount);
        } else {
            gl.glDrawArrays(GL10.GL_POINTS, 0, vertexCount);
        }

        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Concatenates the flattened paths, then reads the floats four at a time as one segment (ax,
     * ay, bx, by); 3 segments give 12 floats, 6 vertices and 24 colour bytes.
     */
    private void buildPathArrays() {
        vertices = null;
        colors = null;

        FloatArray ray = new FloatArray(100, 100);

        final int pathSize = paths.size();
        for (int index = 0; index < pathSize; index++) {
            Path path = paths.get(index);

            ray.addAll(path.flatten());
        }

        float[] lines = ray.toArray();
        vertexCount = lines.length / 2;
        vertices = new float[vertexCount * 2];
        colors = new byte[vertexCount * 4];
        final VisualizerUtils.Color color = VisualizerUtils.Color.BLACK;

        final int count = lines.length;
        int vi = 0;
        int ci = 0;
        for (int i = 0; i < count; i += 4) {
            float aX = lines[i];
            float aY = lines[i + 1];
            float bX = lines[i + 2];
            float bY = lines[i + 3];

            byte[] bytes = color.getBytes();

            // Line start
            colors[ci++] = bytes[0];
            colors[ci++] = bytes[1];
            colors[ci++] = bytes[2];
            colors[ci++] = 1;

            // Line end
            colors[ci++] = bytes[0];
            colors[ci++] = bytes[1];
            colors[ci++] = bytes[2];
            colors[ci++] = 1;

            vertices[vi++] = aX;
            vertices[vi++] = aY;
            vertices[vi++] = bX;
            vertices[vi++] = bY;
        }
    }

    /**
     * One vertex per x, y pair, so 10 floats give 5 vertices. The values are copied, so dots
     * itself stays available for rotate and getDots.
     */
    private void buildDotArrays(float[] dots) {
        vertexCount = dots.length / 2;
        vertices = new float[vertexCount * 2];
        colors = new byte[vertexCount * 4];
        final VisualizerUtils.Color color = VisualizerUtils.Color.BLACK;

        final int count = dots.length;
        int vi = 0;
        int ci = 0;
        for (int i = 0; i < count; i += 2) {
            float x = dots[i];
            float y = dots[i + 1];

            byte[] bytes = color.getBytes();

            colors[ci++] = bytes[0];
            colors[ci++] = bytes[1];
            colors[ci++] = bytes[2];
            colors[ci++] = 1;

            vertices[vi++] = x;
            vertices[vi++] = y;
        }
    }

    /**
     * After clear the old direct buffer is reused only if its capacity holds every float,
     * otherwise a new one is made; flip limits reading to the floats just written.
     */
    private void uploadPositions(GL10 gl) {
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            if (vertexBuffer.remaining() < vertices.length) {
                vertexBuffer = null;
            }
        }

        if (vertexBuffer == null) {
            vertexBuffer = Utils.toDirectFloatBuffer(vertices);
        } else {
            vertexBuffer.put(vertices);
        }
        vertexBuffer.flip();
        // The staging array is freed once it is in the buffer; a later upload needs new vertices
        // from a build method.
        vertices = null;
    }

    private void uploadColors(GL10 gl) {
        if (colorBuffer != null) {
            colorBuffer.clear();
            if (colorBuffer.remaining() < colors.length) {
                colorBuffer = null;
            }
        }

        if (colorBuffer == null) {
            colorBuffer = Utils.toDirectByteBuffer(colors);
        } else {
            colorBuffer.put(colors);
        }

        colorBuffer.flip();
        colors = null;
    }

    /**
     * Turns the data a quarter turn and renormalises it. For dots, a -90° rotation maps (x, y) to
     * (y, -x), so (10, 0) becomes (0, -10); setDots then shifts it back to start at 0.
     */
    public void rotate() {
        if (paths != null) {
            GcodeToolsUtils.rotatePaths(paths, -90);
            // The same list is passed, so nothing is released, and needScale is false so the data
            // is not scaled a second time.
            setPaths(paths, false);
        }

        if (dots != null) {
            Matrix matrix = new Matrix();
            matrix.preRotate(-90f);
            matrix.mapPoints(dots);

            setDots(dots);
        }
    }

    /**
     * Registers this view as its own renderer and touch listener; setRenderer may be called only
     * once per view.
     */
    private void initView() {
        cameraPosition = new Vector3(0f, 0f, 1.5f);
        center = new Vector3();
        rotation = new Vector3(0, 0, 0);
        computeUpVector();
        computeRightVector();

        minCorner = new Vector3();
        maxCorner = new Vector3();

        setRenderer(this);
        setOnTouchListener(this);

        gestureDetector = new GestureDetector(getContext(), this);
        scaleDetector = new ScaleGestureDetector(getContext(), this);

        originOffset = new Vector3();
        originModel = new OriginModel();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glColor4f(0f, 0f, 0f, 0f);
        gl.glClearDepthf(1f);
        // Depth testing set here is turned off again by setupPerspective each frame, so objects
        // draw in call order.
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glShadeModel(GL10.GL_SMOOTH);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // viewWidth and viewHeight keep the raw size; only the aspect ratio uses a height of at
        // least 1, avoiding division by zero.
        if (height == 0) {
            height = 1;
        }

        aspectRatio = (float) width / (float) height;

        // Both scales depend on the view size, so they are recomputed here; zoom is kept.
        fitScale = VisualizerUtils.findScaleFactor(viewWidth, viewHeight, minCorner, maxCorner, 0.9f);
        modelScale = fitScale * zoom;

        xScale = VisualizerUtils
                .unitsPerPixel(minCorner.x, maxCorner.x, viewWidth);
        yScale = VisualizerUtils
                .unitsPerPixel(minCorner.y, maxCorner.y, viewHeight);

        gl.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The modelview matrix is reset inside setupPerspective, so the transforms below do not
        // add up across frames.
        setupPerspective(gl);
        gl.glScalef(modelScale, modelScale, modelScale); // Model scale
        gl.glRotatef(rotation.x, 0, 1f, 0);
        // Centres the model on center, offset by the pan kept in cameraPosition.
        gl.glTranslatef(-cameraPosition.x - center.x, -cameraPosition.y
                - center.y, -cameraPosition.z - center.z);

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glClearColor(1f, 1f, 1f, 1f);

        if (hasData) {
            drawObjects(gl);

            drawOrigin(gl);
        }

        // Restore to the original state
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glPopMatrix();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * With the default vectors a drag left of 10 pixels adds 10 * xScale to camera x, moving the
     * model left with the finger; a drag up moves it up. xScale ignores zoom, so panning speed per
     * pixel stays at the fitted rate.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        cameraPosition.x += (rightVector.x * distanceX * xScale)
                + (upVector.x * distanceY * yScale);
        cameraPosition.y -= (upVector.y * distanceY * yScale)
                - (rightVector.y * distanceX * xScale);
        cameraPosition.z -= (rightVector.z * distanceX * xScale)
                + (upVector.z * distanceY * yScale);

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * The gesture detector only sees events the scale detector reports as handled; the touch is
     * always consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!scaleDetector.onTouchEvent(event)) {
            return true;
        }

        gestureDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Each callback adds scaleFactor - 1, so a factor of 1.1 adds 0.1; the sum is clamped to 1 to
     * 30 and only this view's modelScale is updated.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoom += ((detector.getScaleFactor() - 1f) * 1.0f);

        if (zoom < minZoom) {
            zoom = minZoom;
        }

        if (zoom > maxZoom) {
            zoom = maxZoom;
        }

        modelScale = fitScale * zoom;

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    /**
     * A different list causes the old one to be released and the buffers to be dropped. An empty
     * list returns with hasData false, so nothing is drawn.
     */
    public void setPaths(List<Path> paths, boolean needScale) {
        hasData = false;

        if (this.paths != paths) {
            //清除原有的paths
            GcodeToolsUtils.releasePaths(this.paths);

            vertexBuffer = null;
            colorBuffer = null;
        }

        Utils.runGc();

        if (paths != null && paths.size() == 0) {
            return;
        }

        this.paths = paths;
        dots = null;

        if (needScale) {
            // Pixels to millimetres at the configured dpi
            float scale = 1f / GcodeToolsSettings.getInstance().dpi * 25.4f;
            GcodeToolsUtils.scalePaths(paths, scale, scale);
        }

        RectF bounds = GcodeToolsUtils.boundsOfPaths(paths);
        // Shifts the data so its bounds start at (0, 0); the bounds are then measured again for
        // updateBounds.
        GcodeToolsUtils.translatePaths(paths, -bounds.left, -bounds.top);

        buildPathArrays();

        Utils.runGc();

        bounds = GcodeToolsUtils.boundsOfPaths(paths);
        updateBounds(bounds);

        colorsDirty = true;
        positionsDirty = true;
        // hasData is set last, once arrays, bounds and flags are in place.
        hasData = true;
    }

    public float[] getDots() {
        // Needs dots to be set; the clone keeps the stored points unchanged while the origin is
        // subtracted.
        float[] data = dots.clone();
        GcodeToolsUtils.translatePoints(data, -originOffset.x, -originOffset.y);
        return data;
    }

    /**
     * Keeps the caller's array and shifts it in place, so the caller sees the change; an empty
     * array returns with hasData false. Any paths are released, which switches drawing to points.
     */
    public void setDots(float[] dots) {
        hasData = false;

        if (dots.length == 0) {
            return;
        }

        this.dots = dots;
        if (paths != null) {
            GcodeToolsUtils.releasePaths(paths);
            paths = null;
        }

        vertexBuffer = null;
        colorBuffer = null;

        Utils.runGc();

        RectF bounds = GcodeToolsUtils.boundsOfPoints(dots, dots.length);
        GcodeToolsUtils.translatePoints(dots, -bounds.left, -bounds.top);

        buildDotArrays(dots);

        bounds = GcodeToolsUtils.boundsOfPoints(dots, dots.length);
        updateBounds(bounds);

        colorsDirty = true;
        positionsDirty = true;
        hasData = true;
    }

    public float getObjectWidth() {
        return objectWidth;
    }

    public float getObjectHeight() {
        return objectHeight;
    }

    /**
     * The type is stored for updateBounds to re-apply; values outside 0 to 4 leave the offset as
     * it was. For a 40 x 20 object, type 4 gives (20, 10).
     */
    public void setOrigAlign(int type) {
        this.origAlign = type;

        switch (type) {
            case 0: // 左上角 (y grows upwards, so the top is at objectHeight)
                originOffset.set(0, objectHeight, 0);
                break;
            case 1: // 右上角
                originOffset.set(objectWidth, objectHeight, 0);
                break;
            case 2: // 左下角
                originOffset.set(0, 0, 0);
                break;
            case 3: // 右下角
                originOffset.set(objectWidth, 0, 0);
                break;
            case 4: // 中心
                originOffset.set(objectWidth / 2, objectHeight / 2, 0);
                break;
        }
    }
}
