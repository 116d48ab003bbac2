/*
 * OpenGL ES 1.x renderer for a G-code toolpath preview. setInputStream starts a background task
 * that parses the stream, computes the bounds, centre and scale, and fills vertex and color arrays
 * with two vertices per segment. It sets the ready flag last. Only once ready is set does
 * onDrawFrame, on the GL thread, copy the arrays into direct buffers and draw them as GL_LINES.
 * Scroll gestures change the rotation angles used each frame, and release() stops the parse and
 * drops the buffers.
 */
package com.renneria.kenjoycnc.virtual;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.AsyncTask;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.gcode.stream.GcodeStreamReader;
import com.renneria.kenjoycnc.math.MathUtils;
import com.renneria.kenjoycnc.math.Vector3;
import com.renneria.kenjoycnc.utils.GcodeParserException;
import com.renneria.kenjoycnc.utils.Utils;
import com.renneria.kenjoycnc.virtual.model.AxisModel;
import com.renneria.kenjoycnc.virtual.model.LineSegment;
import com.renneria.kenjoycnc.virtual.model.ToolModel;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VirtualRender implements GLSurfaceView.Renderer {
    private List<LineSegment> segments;
    /**
     * Public and static, so one value applies to every renderer; zoom is baseScale times this.
     */
    public static float scaleFactor = 1;
    private GcodeStreamReader streamReader;
    public interface ProcessListener {
        public void onProcessFinished();
    }
    private InputStream inputStream = null;
    /**
     * Segments whose line number is at or below this are drawn gray; setInputStream resets it to
     * 0.
     */
    private int grayBelowLayer;
    private int lastLayer;
    /**
     * Set by the background task after the arrays are filled and cleared on the GL thread after
     * the copy, so each array is uploaded once.
     */
    private boolean needColorUpload;
    private boolean needVertexUpload;
    /**
     * Vertex count passed to glDrawArrays, two per segment; -1 until a parse fills the arrays.
     */
    private int vertexCount = -1;
    private float[] vertexData = null;
    private byte[] colorData = null;
    private FloatBuffer vertexBuffer = null;
    private ByteBuffer colorBuffer = null;
    private boolean fromStream;
    /**
     * The background task sets this and the GL thread reads it. Because it is volatile and written
     * after every array and field, a frame that sees true also sees the filled data.
     */
    private volatile boolean ready = false;
    private ProcessListener listener;
    private float ratioX = 1, ratioY = 1;
    /**
     * volatile so background steps see a release() made on the main thread.
     */
    private volatile boolean released = false;
    /**
     * Degrees of rotation per pixel of scroll distance.
     */
    private static float touchSensitivity = 0.5f;

    /**
     * Rebuilds the projection each frame: a 45 degree vertical field of view, near plane 0.1 and
     * far plane 100. The eye sits at cameraPos looking at the origin with +Y up. Resetting the
     * modelview matrix lets onDrawFrame's zoom, rotations and translation start from identity.
     */
    private void setupCamera(final GL10 gl) {
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, aspectRatio, 0.1f, 100f);
        GLU.gluLookAt(gl, cameraPos.x, cameraPos.y, cameraPos.z, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    private AxisModel axisModel;
    private ToolModel toolModel;

    /**
     * doInBackground runs parseGcode off the main thread. onPostExecute then notifies the listener
     * on the main thread, even when parsing found nothing or hit a caught error.
     */
    private class ProcessTask extends AsyncTask<Object, Void, Object> {
        @Override protected Object doInBackground(Object... params) {
            parseGcode();
            return null;
        }
        @Override protected void onPostExecute(Object result) {
            if (listener != null) {
                listener.onProcessFinished();
            }
        }
    }

    private GcodeViewParse parser;
    private void startProcessing() {
        // Runs on the app's executor instead of AsyncTask's default serial one.
        new ProcessTask().executeOnExecutor(RenneriaCNCApp.executor);
    }
    /**
     * Order matters: bounds, centre, scale and extents are set before fillBuffers, and the upload
     * flags and ready come after it. 0.3 is the arc precision handed to the parser.
     */
    private void parseGcode() {
        try {
            // Kept in the field so release() can call stop() on this parse.
            parser = new GcodeViewParse();
            if (fromStream) {
                segments = parser.parseStream(streamReader, 0.3f);
            } else {
                segments = parser.parseLines(VisualizerUtils.readLines(inputStream), 0.3f);
            }
            // release() may have run during the parse; returning here leaves ready false.
            if (released) {
                return;
            }
            minBound = parser.getMinBound();
            maxBound = parser.getMaxBound();

            int numSegments = segments.size();
            if (numSegments == 0) {
                // An empty result leaves ready false, so frames keep skipping and the extents stay
                // 0.
                return;
            }
            lastLayer = segments.get(numSegments - 1).getLineNumber();
            modelOffset = VisualizerUtils.findCenter(minBound, maxBound);
            modelDiagonal = VisualizerUtils.findDiagonal(minBound, maxBound);
            // viewWidth and viewHeight come from onSurfaceChanged; they are still 0 if the surface
            // has not been sized yet.
            baseScale = VisualizerUtils.findScaleFactor(viewWidth, viewHeight, minBound, maxBound, 0.9f);
            zoom = baseScale * scaleFactor;

            extentX = maxBound.x - minBound.x;
            extentY = maxBound.y - minBound.y;

            fillBuffers();
            needColorUpload = true;
            needVertexUpload = true;
            ready = true;

        } catch (GcodeParserException | IOException e) {
            // The error is only printed and ready stays false; the listener is still notified
            // afterwards.
            System.out.println(e.getMessage());
        }
    }

    /**
     * Writes two vertices per segment, three floats each into vertexData and four color bytes each
     * into colorData, with both ends in the segment's color. Example: 10 segments give 20
     * vertices, 60 floats and 80 color bytes.
     */
    private void fillBuffers() {
        vertexCount = segments.size() * 2;
        vertexData = new float[vertexCount * 3];
        colorData = new byte[vertexCount * 4];

        int colorX = 0;
        int vertexX = 0;
        for (LineSegment segment : segments) {
            VisualizerUtils.Color color;
            // When flags overlap, fast traverse wins, then Z movement, then arc, otherwise white;
            // the gray rule below overrides all of them.
            if (segment.isFastTraverse()) {
                color = VisualizerUtils.Color.RED;
            } else if (segment.isZMovement()) {
                color = VisualizerUtils.Color.BLUE;
            } else if (segment.isArc()) {
                color = VisualizerUtils.Color.GREEN;
            } else {
                color = VisualizerUtils.Color.WHITE;
            }

            if (segment.getLineNumber() <= grayBelowLayer) {
                color = VisualizerUtils.Color.GRAY;
            }
            Vector3 from = segment.getStart();
            Vector3 to = segment.getEnd();

            byte[] components = color.getBytes();
            colorData[colorX++] = components[0];
            colorData[colorX++] = components[1];
            colorData[colorX++] = components[2];
            colorData[colorX++] = 1;
            colorData[colorX++] = components[0];
            colorData[colorX++] = components[1];
            colorData[colorX++] = components[2];
            colorData[colorX++] = 1;

            vertexData[vertexX++] = from.x;
            vertexData[vertexX++] = from.y;
            vertexData[vertexX++] = from.z;

            vertexData[vertexX++] = to.x;
            vertexData[vertexX++] = to.y;
            vertexData[vertexX++] = to.z;
            // Stops filling once release() has run, checked after each segment.
            if (released) {
                return;
            }
        }
    }

    /**
     * Marks released so background steps bail out, and clears ready so frames stop drawing.
     * parser is still null when the background task has not started or the file failed to open.
     */
    public void release() {
        colorBuffer = null;
        vertexBuffer = null;
        segments = null;
        ready = false;
        vertexCount = 0;
        if (parser != null) {
            parser.stop();
        }
        parser = null;
        listener = null;
        released = true;
        // Asks the runtime to collect the arrays and buffers just dropped.
        Utils.runGc();
    }

    /**
     * The first frame after a parse copies the arrays into buffers here on the GL thread, before
     * the pointers are set. The client states are turned off afterwards, so later drawing in the
     * frame does not read these arrays.
     */
    private void drawLines(final GL10 gl) {
        if (needColorUpload) {
            uploadColors(gl);
            needColorUpload = false;
        }
        if (needVertexUpload) {
            uploadVertices(gl);
            needVertexUpload = false;
        }
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glLineWidth(1);
        gl.glColorPointer(4, GL10.GL_UNSIGNED_BYTE, 0, colorBuffer);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_LINES, 0, vertexCount);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
    }

    /**
     * Reuses the existing direct buffer when its capacity fits the data, otherwise copies into a
     * new one through Utils. The float array is then set to null, so a later upload needs
     * fillBuffers to run again.
     */
    private void uploadVertices(final GL10 gl) {
        if (vertexBuffer != null) {
            vertexBuffer.clear();
            if (vertexBuffer.remaining() < vertexData.length) {
                vertexBuffer = null;
            }
        }
        if (vertexBuffer == null) {
            vertexBuffer = Utils.toDirectFloatBuffer(vertexData);
        } else {
            vertexBuffer.put(vertexData);
        }
        vertexBuffer.flip();
        vertexData = null;
    }

    /**
     * Same reuse-or-allocate rule as uploadVertices, applied to the color bytes.
     */
    private void uploadColors(final GL10 gl) {
        if (colorBuffer != null) {
            colorBuffer.clear();
            if (colorBuffer.remaining() < colorData.length) {
                colorBuffer = null;
            }
        }

        if (colorBuffer == null) {
            colorBuffer = Utils.toDirectByteBuffer(colorData);
        } else {
            colorBuffer.put(colorData);
        }
        colorBuffer.flip();
        colorData = null;
    }

    /**
     * dx turns the model about the Y axis and dy about the X axis in onDrawFrame, with dy's sign
     * flipped. Example: a 20 pixel horizontal scroll adds 10 degrees to rotation.x.
     */
    public void rotate(float dx, float dy) {
        rotation.x += dx * touchSensitivity;
        rotation.y -= dy * touchSensitivity;
        updateYawAxis();
        updatePitchAxis();
    }

    private float extentX, extentY;

    private Vector3 yawAxis, pitchAxis;

    public VirtualRender() {
        super();
        updatePitchAxis();
        updateYawAxis();
        axisModel = new AxisModel();
        toolModel = new ToolModel();
    }

    public void setProcessListener(ProcessListener listener) {
        this.listener = listener;
    }

    /**
     * Resets the parse state and starts a background parse at once. Set the listener before this
     * call, as VirtualActivity does, so the finish callback reaches it.
     */
    public void setInputStream(InputStream inputStream) {
        this.fromStream = false;
        this.inputStream = inputStream;
        this.ready = false;
        this.grayBelowLayer = 0;
        this.lastLayer = 0;
        startProcessing();
    }

    /**
     * Width of the bounding box in X; 0 until a parse with segments completes.
     */
    public float getExtentX() {
        return extentX;
    }

    public float getExtentY() {
        return extentY;
    }

    /**
     * Draws nothing until ready, which also skips the clear. The transforms are zoom, a turn about
     * Y by rotation.x, a turn about X by rotation.y, then a translation by minus camera position
     * and model centre. GL applies them to vertices in reverse, so the translation acts first.
     */
    @Override
    public void onDrawFrame(final GL10 gl) {
        if (!ready) {
            return;
        }
        updateToolPosition();
        setupCamera(gl);
        gl.glScalef(zoom, zoom, zoom);
        gl.glRotatef(rotation.x, 0, 1, 0);
        gl.glRotatef(rotation.y, 1, 0, 0);
        gl.glTranslatef(-cameraPos.x - modelOffset.x, -cameraPos.y - modelOffset.y, -cameraPos.z - modelOffset.z);
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        drawLines(gl);

        toolModel.draw(gl);

        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glPopMatrix();
    }

    private int viewWidth, viewHeight;
    private float zoom, aspectRatio, baseScale, modelDiagonal;
    /**
     * The camera sits 1.5 units along +Z and looks at the origin.
     */
    private Vector3 cameraPos = new Vector3(0, 0, 1.5f);
    private Vector3 modelOffset = new Vector3();
    /**
     * Starting angles in degrees: x turns about the Y axis and y about the X axis in onDrawFrame.
     */
    private Vector3 rotation = new Vector3(0, -30, 0);

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        viewWidth = width;
        viewHeight = height;
        final int denom;
        // A height of 0 is replaced by 1 to avoid dividing by zero; a 1080 by 1920 surface gives
        // an aspect ratio of 0.5625. Before a parse finishes, the scale and ratios use the initial
        // bound vectors.
        if (height == 0) {
            denom = 1;
        } else {
            denom = height;
        }
        aspectRatio = (float) width / denom;
        baseScale = VisualizerUtils.findScaleFactor(viewWidth, viewHeight, minBound, maxBound, 0.9f);
        zoom = baseScale * scaleFactor;
        ratioX = VisualizerUtils.calculateRatio(minBound.x, maxBound.x, viewWidth);
        ratioY = VisualizerUtils.calculateRatio(minBound.y, maxBound.y, viewHeight);
        gl.glViewport(0, 0, width, denom);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        gl.glColor4f(0, 0, 0, 0); // Reset color to black/fully transparent
        gl.glClearDepthf(1f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        // LEQUAL lets a line at the same depth as an earlier one still draw.
        gl.glDepthFunc(GL10.GL_LEQUAL);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); // Set realistic perspective
        gl.glShadeModel(GL10.GL_SMOOTH);
    }


    private void updateYawAxis() {
        float x = MathUtils.cosDeg(rotation.x);
        float y = MathUtils.cosDeg(rotation.y) * MathUtils.cosDeg(rotation.x);

        float z = MathUtils.cosDeg(rotation.x) * MathUtils.cosDeg(rotation.y);
        yawAxis = new Vector3(x, y, z);
        yawAxis.normalize();
    }

    private void updatePitchAxis() {
        float x = 0;
        float y = MathUtils.cosDeg(rotation.y);
        float z = MathUtils.cosDeg(rotation.y);

        pitchAxis = new Vector3(x, y, z);
        pitchAxis.normalize();
    }

    /**
     * Copies toolPosition into the tool model each frame and scales it with the current zoom.
     */
    private void updateToolPosition() {
        toolModel.position.set(toolPosition);
        toolModel.scale = zoom;
    }

    private final Vector3 tempVector = new Vector3();
    private final Vector3 toolPosition = new Vector3();

    /**
     * Replaced by the parser's own bound vectors once a parse with results finishes.
     */
    private Vector3 minBound = new Vector3();
    private Vector3 maxBound = new Vector3();
}
