/*
 * Turns an SVG file into tool paths. prepare loads the file with AndroidSVG and walks the element
 * tree from the root through drawObject, which sends groups, use references and text to helpers
 * and all other elements to collectPath. Transforms sit on a shared matrix stack: each helper
 * pushes before visiting and pops after, and applyTransform folds the whole stack into every path
 * as it is collected. Text is drawn to a bitmap, thresholded, thinned and traced into paths. The
 * collected paths are simplified with the optimize slider, scaled by the root size unit and passed
 * to applyPaths, and the slider position is saved as state.
 */
package com.renneria.kenjoycnc.gcodeTools.processer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.caverock.androidsvg.SVG;
import com.renneria.kenjoycnc.Constants;
import com.renneria.kenjoycnc.NativeLib;
import com.renneria.kenjoycnc.R;
import com.renneria.kenjoycnc.gcodeTools.FileType;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsActivity;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsSettings;
import com.renneria.kenjoycnc.gcodeTools.GcodeToolsUtils;
import com.renneria.kenjoycnc.gcodeTools.PreviewView;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.AbstractGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.gcodeGenerator.PathGcodeGenerator;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.Path;
import com.renneria.kenjoycnc.gcodeTools.imageMatch.SvgPathHandler;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class SvgProcesser extends PictureProcesser {
	
	/**
	 * Transforms of the enclosing elements, outermost at index 0; every push in the draw helpers
	 * is matched by a pop, so during the walk it holds only the chain for the element being
	 * visited.
	 */
	private Stack<Matrix> matrixStack = new Stack<>();
	/**
	 * Output of one walk, filled by collectPath and drawText; prepare recreates it before calling
	 * drawObject, so it must exist before the walk starts.
	 */
	private List<Path> paths;
	private SVG svg;
	private SeekBar optimizeBar;
	
	/**
	 * Passed to applyPaths together with the collected paths; it is protected, so subclasses can
	 * change it.
	 */
	protected boolean flip = true;
	
	
	public SvgProcesser(GcodeToolsActivity activity, PreviewView view) {
		super(activity, view);
	}
	
	/**
	 * 获取文字区域路径信息
	 */
	private List<Path> renderText(String text, float fontSize, String fontName, SVG.Style.TextAnchor anchor, float offsetX, float offsetY) {
		// One pixel of padding on each side of the measured text; drawText starts at x = MARGIN so
		// no glyph edge is clipped.
		final float MARGIN = 1.0f;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextSize(fontSize);
		paint.setTypeface(Typeface.DEFAULT);
		Paint.FontMetrics fontMetrics = paint.getFontMetrics(); 
		// Height covers the full font extent from top to bottom, whatever the string is, while
		// width comes from this string's measured bounds.
		int height = (int)(fontMetrics.bottom - fontMetrics.top);
		Rect bounds = new Rect();
		paint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width() + (int) (2 * MARGIN);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paintBg = new Paint();
		paintBg.setStyle(Paint.Style.FILL);
		paintBg.setColor(Color.WHITE);
		canvas.drawRect(0, 0, width, height, paintBg);
		Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fontPaint.setColor(Color.BLACK);
		fontPaint.setTextSize(fontSize);
		fontPaint.setTypeface(Typeface.DEFAULT);
		// 基线放在 ascent 之下, 文字才落在位图内
		canvas.drawText(text, MARGIN, -fontMetrics.ascent, fontPaint);
		int[] pixels = new int[width*height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		// White background and black glyphs are split at 128, thinned to one-pixel strokes and
		// traced with fixed values (smooth 5, delta 1.0) instead of slider values.
		byte[] binary = NativeLib.binaryzation(pixels, 128);
		binary = NativeLib.thinning(binary, width, Integer.MAX_VALUE);
		List<Path> textPaths = GcodeToolsUtils.createPaths(binary, width, 1, 5, 1.0f);
		for(Path path:textPaths){
			// Paths start in bitmap pixels; the span offset is added first, then the anchor lifts
			// the bitmap by its full height and shifts it left by 0, half or all of its width,
			// e.g. width 40, height 20, Middle gives (-20, -20).
			path.translate(offsetX, offsetY);
			if(anchor!=null){
				switch (anchor) {
				case Start:
					path.translate(0, -height);
					break;
				case Middle:
					path.translate(-width/2.0f, -height);
					break;
				case End:
					path.translate(-width, -height);
					break;
				default:
					break;
				} 
			}
			// The stack here still holds the text element's transform and its x/y translation,
			// pushed by drawText.
			applyTransform(path);
		} 
		return textPaths;
	}

	private void pushMatrix(Matrix m) {
		matrixStack.push(m);
	} 

	private void drawGroup(SVG.Group obj) {
		// Pop only under the same flag that pushed, so the stack stays balanced for siblings.
		boolean pushed = obj.transform != null;
		if (pushed) {
			pushMatrix(obj.transform); 
		} 
		for (SVG.SvgObject child : obj.getChildren()) {
			drawObject(child); 
		}
		if (pushed) {
			popMatrix(); 
		}
	} 

	private void drawSvg(SVG.Svg obj) {
		for (SVG.SvgObject child : obj.getChildren())
			drawObject(child);
	}
 
	/**
	 * The stopped check lets a cancel end the walk at any depth; defs are skipped, so their
	 * contents appear only through use, and collectPath adds a path only when it has coordinates.
	 */
	private void drawObject(SVG.SvgObject obj) { 
		if (stopped) {
			return;
		}
		if (obj instanceof SVG.Svg) {
			drawSvg((SVG.Svg) obj); 
		} else if (obj instanceof SVG.Use) {
			drawUse((SVG.Use) obj); 
		} else if (obj instanceof SVG.Rect) { 
			collectPath(obj); 
		} else if (obj instanceof SVG.Line) {
			collectPath(obj); 
		} else if (obj instanceof SVG.Defs) { 
			// defs 不直接绘制
		} else if (obj instanceof SVG.Path) {
			collectPath(obj); 
		} else if (obj instanceof SVG.Group) { 
			drawGroup((SVG.Group) obj); 
		} else if (obj instanceof SVG.Text) { 
			drawText((SVG.Text) obj);
		} else if (obj instanceof SVG.Polygon) {  
			collectPath(obj); 
		} else if (obj instanceof SVG.PolyLine) { 
			collectPath(obj); 
		} else if (obj instanceof SVG.Ellipse) {
			collectPath(obj);
		} else if (obj instanceof SVG.Circle) {
			collectPath(obj);
		} else {
			collectPath(obj);
		} 
	} 

	private void drawText(SVG.Text obj) {
		// Two entries may be pushed: obj.transform when it is non-null, then the x/y translation. They are
		// popped in reverse order. Only the first x and y values are used.
		boolean pushed = obj.transform != null;
		if (pushed) {
			pushMatrix(obj.transform); 
		} 
		// dpi turns SVG lengths with units into pixels, the same value loadSvg gives the renderer.
		final float dpi = GcodeToolsSettings.getInstance().dpi;
		float x = obj.x != null ? obj.x.get(0).floatValue(dpi) : 0;
		float y = obj.y != null ? obj.y.get(0).floatValue(dpi) : 0;

		// Pushed after the element transform, so the x/y offset is applied in the element's own
		// coordinate space.
		Matrix group = new Matrix();
		group.postTranslate(x, y);
		pushMatrix(group); 
		for (SVG.SvgObject o : obj.getChildren()) {
			if (o instanceof SVG.TSpan) {
				SVG.TSpan span = (SVG.TSpan) o; 
				for (SVG.SvgObject inner : span.getChildren()) {
					if (inner instanceof SVG.TextSequence) {
						SVG.TextSequence s = (SVG.TextSequence) inner;
						
						float offsetX = span.x != null ? span.x.get(0).floatValue(dpi) : 0;
						float offsetY = span.y != null ? span.y.get(0).floatValue(dpi) : 0;
						float fontSize = span.style.fontSize.floatValue(dpi);
						String fontName = span.style.fontFamily != null ? span.style.fontFamily.get(0) : null;
						// The anchor comes from the text element's style, not the span's.
						List<Path> paths = renderText(s.text, fontSize, fontName, obj.style.textAnchor, offsetX, offsetY);
						if (paths != null) {
							this.paths.addAll(paths);
						}
					} 
				}
			} 
		}
		popMatrix();
		if (pushed) {
			popMatrix();
		}
	}

	/**
	 * href has the form "#id"; substring(1) drops the '#', so "#logo" looks up "logo".
	 */
	private void drawUse(SVG.Use obj) {
		SVG.SvgObject ref = svg.getElementById(obj.href.substring(1));
		// An unresolved reference returns before anything is pushed, leaving the stack unchanged.
		if(ref==null){
			return;
		}
		// The use transform goes on before the referenced element, whose own transform is pushed
		// inside drawGroup or drawText.
		if (obj.transform != null) {
			pushMatrix(obj.transform);
		} 
		if (ref != null) {
			if (ref instanceof SVG.Group) {
				drawGroup((SVG.Group) ref); 
			} else if (ref instanceof SVG.Text) {
				drawText((SVG.Text)ref);
			} else {
				collectPath(ref);
			}
		}
		if (obj.transform != null) {
			popMatrix();
		}
	}

	/**
	 * 按栈中顺序合并所有变换后应用到路径
	 */
	private void applyTransform(Path path) {
		// Pre-concatenating from bottom to top gives outer·…·inner, so the innermost transform
		// acts on the points first; stack [translate(10,0), scale(2)] maps (1,1) to (2,2), then to
		// (12,2).
		Matrix matrix = new Matrix();
		for (int i = 0; i < matrixStack.size(); i++) 		{ 
			matrix.preConcat(matrixStack.get(i)); 
		} 
		path.transform(matrix);
	} 

	private void collectPath(SVG.SvgObject obj) {
		// Shapes are built in user units converted with dpi; path data, ellipses and circles are
		// flattened into segments at CURVE_PRECISION.
		final float dpi = GcodeToolsSettings.getInstance().dpi;
		Path path = Path.obtain();
		if (obj instanceof SVG.Path) {
			SvgPathHandler handler = new SvgPathHandler(path, Constants.CURVE_PRECISION);
			((SVG.Path)obj).d.enumeratePath(handler);
		} else if (obj instanceof SVG.Line) {
			SVG.Line r = (SVG.Line) obj;
			path.moveTo(r.x1.floatValue(dpi), r.y1.floatValue(dpi));
			path.lineTo(r.x2.floatValue(dpi), r.y2.floatValue(dpi));
		} else if (obj instanceof SVG.Ellipse) {
			SVG.Ellipse r = (SVG.Ellipse) obj;
			path.addEllipse(r.cx.floatValue(dpi), r.cy.floatValue(dpi), r.rx.floatValue(dpi), r.ry.floatValue(dpi), Constants.CURVE_PRECISION);
		} else if (obj instanceof SVG.Rect) { 
			SVG.Rect r = (SVG.Rect) obj;
			path.addRect(r.x.floatValue(dpi), r.y.floatValue(dpi), r.width.floatValue(dpi), r.height.floatValue(dpi));
		} else if (obj instanceof SVG.PolyLine) {
			SVG.PolyLine r = (SVG.PolyLine) obj;
			path.addPolygon(r.points);
		} else if (obj instanceof SVG.Circle) {
			SVG.Circle r = (SVG.Circle) obj;
			path.addCircle(r.cx.floatValue(dpi), r.cy.floatValue(dpi), r.r.floatValue(dpi), Constants.CURVE_PRECISION);
		}
		
		// Empty paths are dropped, and the element's own transform is on the stack only while this
		// path is transformed.
		if(path.getCoordCount()>0){
			boolean pushed = false;
			if (obj instanceof SVG.GraphicsElement) {
				SVG.GraphicsElement e = (SVG.GraphicsElement) obj;
				if (e.transform != null) {
					pushed = true;
					pushMatrix(e.transform);
				}
			}
			applyTransform(path);
			paths.add(path);
			
			if (pushed) {
				popMatrix();
			}
		}
	 
	} 
	 
	private void popMatrix() {
		matrixStack.pop();
	}

	@Override
	public View createOptionsView(ViewGroup parent){
		rootView = LayoutInflater.from(activity).inflate(R.layout.layout_svg_processer, parent, true);
		
		optimizeBar = (SeekBar) rootView.findViewById(R.id.seekBarOptimize);
		optimizeBar.setOnTouchListener(touchListener);
		
 		// Restores the slider from the "simplify" key written by saveState.
 		JSONObject savedState = loadState();
 		
 		if(savedState!=null){
 			optimizeBar.setProgress(savedState.optInt("simplify"));
 		}
		return rootView;
	}

	/**
	 * Returns null on any read or parse error, and prepare then stops after reporting 0.1.
	 */
	protected SVG loadSvg(String path){
		try {
			SVG svg = SVG.getFromInputStream(new FileInputStream(path));
			svg.setRenderDPI(GcodeToolsSettings.getInstance().dpi);
			return svg;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 
	}
	
	@Override
	public void prepare(Config option) {
		super.prepare(option);
		
		// Clears leftovers from a cancelled earlier run, so the walk starts with an empty
		// transform chain.
		matrixStack.clear();
		paths = new ArrayList<Path>();
		svg = loadSvg(option.path);
		
		notifyProgress(0.1f);
		if(svg==null){
			return;
		}
    	SVG.Svg root = svg.getRootElement();
    	drawObject(root);
    	
    	notifyProgress(0.5f);
    	
    	// The slider position is mapped onto a tolerance of 0.05 to 5.0.
    	float delta = GcodeToolsUtils.mapSeekBarValue(optimizeBar, 0.05f, 5.0f, false);
    	
		float simplifyTotal = paths.size();
    	for(int i=0;i<simplifyTotal;i++){
    		paths.get(i).simplify(delta);
    		
    		// simplifyTotal is a float, so i/simplifyTotal is not integer division; with 4 paths,
    		// i = 2 reports 0.5 + 0.3 × 0.5 = 0.65.
    		notifyProgress(0.5f + 0.3f *(i/simplifyTotal));
    	}
    	
    	// Scaling comes after simplification, so delta is measured in unscaled units. The scale
    	// uses root.width, or root.height when width is null.
    	if(root.width!=null || root.height!=null){
    		float scale = SVG.Length.pixelsPerUnit((root.width !=null ? root.width: root.height ).getUnit(), GcodeToolsSettings.getInstance().dpi);

			for (Path path : paths) {
				path.scale(scale, scale); 
			}
    	}
		// A cancel during the walk or simplification produces no output.
		if(!stopped){
			applyPaths(paths, flip);
		}
	}

	@Override
	public boolean supports(FileType type) {
		return type==FileType.Svg; 
	}

	@Override
	public JSONObject saveState() throws JSONException {
		JSONObject json = new JSONObject();
		// The key matches what createOptionsView reads back.
		json.put("simplify", optimizeBar.getProgress());
		return json;
	}
	
	@Override
	public AbstractGcodeGenerator createGenerator() {
		// The generator reads its paths from the preview view, not from this processer's list.
		return new PathGcodeGenerator(previewView.getGcodePaths());
	}

}
