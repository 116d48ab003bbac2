/*
 * Runs a path-building job on the shared executor and reports progress and completion through a
 * Handler on the thread that called start. start stores config and listener and submits this
 * object; run calls the subclass prepare, which builds paths and passes them to applyPaths for
 * scaling and preview, then notifyFinished. The stopped flag is shared by UI thread and worker:
 * start and prepare clear it, cancel and notifyFinished set it, and subclasses skip applying paths
 * once it is set. Subclasses supply the options view, state JSON and generator; release saves that
 * state to a per-class file that loadState reads back.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.renneria.kenjoycnc.RenneriaCNCApp;
import com.renneria.kenjoycnc.gcodeTools.FileType;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.List;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseProcesser implements Runnable {
    private Handler handler;
    private Future future;
    private ProcessListener listener;


    protected Config config;
    protected View rootView;

    /**
     * User scale; setScale also writes it into unitScale, and PictureProcesser multiplies the
     * source dimensions by it.
     */
    protected float scale = 1;
    /**
     * True while idle, so cancel does nothing before the first start or after a run has finished.
     */
    protected boolean stopped = true;

    /**
     * Keeps the enclosing parent from taking over a drag on an option control; returning false
     * still lets the control itself handle the touch.
     */
    protected View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            rootView.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };


    protected PreviewView previewView;
    protected GcodeToolsActivity activity;

    /**
     * 目前路径像素换算率
     */
    protected float unitScale = 1;


    public BaseProcesser(GcodeToolsActivity activity, PreviewView previewView) {
        this.previewView = previewView;
        this.activity = activity;
    }


    /**
     * 配置记录存放路径
     */
    private String getStateFileName() {
        // For example EdgeProcesser keeps its options in EdgeProcesser.json, so each subclass has
        // its own file.
        return getClass().getSimpleName() + ".json";
    }

    /**
     * 根据文件类型设置是否可用
     *
     * @param fileType
     */
    public abstract boolean supports(FileType fileType);

    /**
     * 创建选项配置UI
     *
     * @param parent
     */
    public abstract View createOptionsView(ViewGroup parent);

    public interface ProcessListener {
        void onProgress(float progress);
        void onFinished();
    }

    /**
     * 应用路径
     *
     * @param paths
     * @param flip
     */
    protected void applyPaths(List<Path> paths, boolean flip) {
        // With flip, Y is scaled by -unitScale, so unitScale 2 gives factors 2 for X and -2 for Y,
        // mirroring the paths vertically.
        float scaleY = flip ? -unitScale : unitScale;

        GcodeToolsUtils.scalePaths(paths, unitScale, scaleY);
        previewView.setPaths(paths, true);
    }


    /**
     * 开始
     *
     * @param config   配置
     * @param listener 回调
     */
    public void start(Config config, ProcessListener listener) {
        this.listener = listener;
        this.config = config;
        // A new handler per run binds to the looper of the thread calling start, which is where
        // the listener callbacks then run.
        this.handler = new ProcessHandler();
        // Set before the task is queued, so a cancel before prepare still stops it.
        stopped = false;
        // The executor calls run, which calls the subclass prepare and then notifyFinished.
        future = RenneriaCNCApp.executor.submit(this);
    }

    /**
     * 在后台线程运行 运行子类方法
     *
     * @param config
     */
    protected void prepare(Config config) {
        // Subclasses call this first, then load and convert their input.
        this.config = config;
        stopped = false;
    }

    @Override
    public void run() {
        // 在后台线程执行处理过程
        this.prepare(config);
        // Also runs after prepare returns early, so the listener still gets onFinished when no
        // paths were applied.
        notifyFinished();
    }

    protected void notifyProgress(float progress) {
        if (listener != null) {
            // Message code 1 carries the progress as a boxed Float, which ProcessHandler unboxes.
            handler.obtainMessage(1, progress).sendToTarget();
        }
    }

    protected void notifyFinished() {
        // Marks the processer idle before posting, so a cancel after this point does nothing.
        stopped = true;
        if (listener != null) {
            handler.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * 释放数据
     */
    public void release() {
        // 记录配置
        try {
            // State is saved before cancel and before references are dropped, because saveState
            // reads the option widgets.
            JSONObject state = saveState();
            if (state != null){
                RenneriaCNCApp.getInstance().saveFile(getStateFileName(), state.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // 取消任务
        cancel();

        previewView = null;
        // With listener null, notifyProgress and notifyFinished no longer post messages.
        listener = null;
        activity = null;
    }

    /**
     * 加载配置
     */
    public JSONObject loadState() {
        // Returns null when the file can't be read or its text is not valid JSON; callers then
        // keep their default control values.
        String config = RenneriaCNCApp.getInstance().readFile(getStateFileName());
        if (config == null) {
            return null;
        }
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 保存加载状态
     * @return 对象
     * @throws JSONException
     */
    public abstract JSONObject saveState() throws JSONException;

    public void cancel() {
        // This acts only from start until the run finishes. cancel(true) interrupts the worker,
        // or keeps a queued task from running, and stopped = true makes prepare skip applyPaths.
        if (!stopped) {
            stopped = true;
            future.cancel(true);
        }
    }


    class ProcessHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // A released processer drops the messages its worker left queued.
            if (listener == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    listener.onProgress((float) msg.obj);
                    break;
                case 2:
                    listener.onFinished();
                    break;
            }
        }
    }

    /**
     * 设置缩放率
     *
     * @param scale
     */
    public void setScale(float scale) {
        // loadBitmap later replaces unitScale with the ratio of the scaled source width to the
        // decoded bitmap width.
        this.scale = this.unitScale = scale;
    }

    /**
     * 获取缩放率
     */
    public float getScale() {
        return scale;
    }

    public abstract AbstractGcodeGenerator createGenerator();
}
