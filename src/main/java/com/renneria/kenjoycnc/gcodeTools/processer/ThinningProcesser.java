/*
 * Traces a raster image into centreline paths. prepare loads the pixels, thresholds them natively
 * with the configured threshold, thins them to a one-pixel skeleton, traces that with the smooth
 * and optimize slider values, and passes the result to applyPaths. stopped is checked between the
 * stages, so a cancel ends the run before any output. Both slider positions are saved and restored
 * as state.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ThinningProcesser extends PictureProcesser{
	 
	private SeekBar smoothBar,optimizeBar;
	private boolean ready = false;

	public ThinningProcesser(GcodeToolsActivity activity,PreviewView previewView) {
		super(activity,previewView);
	}

	@Override
	public View createOptionsView(ViewGroup parent) {
		rootView = LayoutInflater.from(activity).inflate(R.layout.layout_thinning, parent, true);
		smoothBar = (SeekBar) rootView.findViewById(R.id.seekBarSmooth);
		optimizeBar = (SeekBar)rootView.findViewById(R.id.seekBarOptimize);
		
		smoothBar.setOnTouchListener(touchListener);
		optimizeBar.setOnTouchListener(touchListener);
		 
		JSONObject savedState = loadState();
		if(savedState!=null){
			smoothBar.setProgress(savedState.optInt("smooth"));
			optimizeBar.setProgress(savedState.optInt("optimize")); 
		}else{
			// With no saved state only optimize gets a default of 10; smooth keeps its layout
			// value.
			optimizeBar.setProgress(10);
		} 
		
		return rootView;
	}

	@Override
	public void prepare(Config option) {
		super.prepare(option);
		loadPixels();
		// A failed load leaves pixels null, and nothing is traced or applied.
		if(pixels==null){
			return;
		}
		byte[] binary = NativeLib.binaryzation(pixels,option.threshold);
		notifyProgress(0.2f);
		if (stopped)  {
			return;
		}
		binary = NativeLib.thinning(binary, imageWidth , Integer.MAX_VALUE);
		notifyProgress(0.4f);
		if (stopped)  {
			return;
		} 
		// smooth maps to 0–10 and is truncated to an int; delta uses the same 0.05–5.0 mapping as
		// the SVG simplification.
		int smooth =  (int) GcodeToolsUtils.mapSeekBarValue(smoothBar,0,10,false);
		float delta = GcodeToolsUtils.mapSeekBarValue(optimizeBar, 0.05f, 5.0f,false); 
		
		List<Path> pathList = GcodeToolsUtils.createPaths(binary, imageWidth, 1, smooth,delta);
		notifyProgress(0.8f); 
		if(stopped){
			return;
		}
		applyPaths(pathList,true);
	}
	
	@Override
	public void cancel() {
		super.cancel();
	}
	
	@Override
	public JSONObject saveState() throws JSONException {
		JSONObject json = new JSONObject();
		// The keys match those read in createOptionsView.
		json.put("smooth", smoothBar.getProgress());
		json.put("optimize", optimizeBar.getProgress());
		return json;
	}

}
