// Stands in for androidsvg's com.caverock.androidsvg.SVG: a small SVG reader that builds the
// document tree under androidsvg's member names, the ones SvgProcesser and SvgPathHandler use.
package com.caverock.androidsvg;

import android.graphics.Matrix;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SVG {
    private static final String SVG_NS = "http://www.w3.org/2000/svg";
    private static final String XLINK_NS = "http://www.w3.org/1999/xlink";

    private Svg root;
    private final Map<String, SvgObject> ids = new HashMap<>();
    private float renderDpi = 96;

    /**
     * Reads an SVG document from the stream.
     */
    public static SVG getFromInputStream(InputStream in) throws XmlPullParserException, IOException {
        // Parse problems surface here as XmlPullParserException or IOException, whereas
        // androidsvg's getFromInputStream declares its own SVGParseException.
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        SVG svg = new SVG();
        svg.parse(parser);
        return svg;
    }

    /** Sets the resolution the document is meant for. */
    public void setRenderDPI(float dpi) {
        renderDpi = dpi;
    }

    /** The root svg element. */
    public Svg getRootElement() {
        return root;
    }

    /** The element with this id, or null. */
    public SvgObject getElementById(String id) {
        return ids.get(id);
    }

    /** Receives a path's segments in absolute coordinates. */
    public interface PathInterface {
        void moveTo(float x, float y);

        void lineTo(float x, float y);

        void cubicTo(float c1x, float c1y, float c2x, float c2y, float endX, float endY);

        void quadTo(float ctrlX, float ctrlY, float endX, float endY);

        void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag, boolean sweepFlag, float endX, float endY);

        void close();
    }

    public enum Unit {px, em, ex, in, cm, mm, pt, pc, percent}

    public static class Length {
        final float value;
        final Unit unit;

        Length(float value, Unit unit) {
            this.value = value;
            this.unit = unit;
        }

        /** The length in pixels at dpi. */
        public float floatValue(float dpi) {
            return value * pixelsPerUnit(unit, dpi);
        }

        public Unit getUnit() {
            return unit;
        }

        /** Pixels at dpi in one unit; user units and px are one pixel. */
        public static float pixelsPerUnit(Unit unit, float dpi) {
            switch (unit) {
                case in: return dpi;
                case cm: return dpi / 2.54f;
                case mm: return dpi / 25.4f;
                case pt: return dpi / 72f;
                case pc: return dpi / 6f;
                case em: return 16f;
                case ex: return 8f;
                default: return 1f;
            }
        }
    }

    /** Resolved style: font families, font size and text anchor. */
    public static class Style {
        public List<String> fontFamily;
        public Length fontSize = new Length(16, Unit.px);
        public TextAnchor textAnchor = TextAnchor.Start;

        public enum TextAnchor {Start, Middle, End}

        Style copy() {
            Style s = new Style();
            s.fontFamily = fontFamily;
            s.fontSize = fontSize;
            s.textAnchor = textAnchor;
            return s;
        }
    }

    public static class SvgObject {
        public Style style;
    }

    public static class Container extends SvgObject {
        final List<SvgObject> children = new ArrayList<>();

        public List<SvgObject> getChildren() {
            return children;
        }
    }

    public static class Group extends Container {
        public Matrix transform;
    }

    /** width and height are null when missing or given in percent. */
    public static class Svg extends Container {
        public Length width, height;
    }

    public static class Defs extends Group {
    }

    /** href the reference (#id), transform its transform with x/y. */
    public static class Use extends SvgObject {
        public String href;
        public Matrix transform;
    }

    /** transform the element's own transform. */
    public static class GraphicsElement extends SvgObject {
        public Matrix transform;
    }

    public static class Path extends GraphicsElement {
        public PathDefinition d;
    }

    public static class Rect extends GraphicsElement {
        public Length x, y, width, height;
    }

    public static class Line extends GraphicsElement {
        public Length x1, y1, x2, y2;
    }

    public static class Circle extends GraphicsElement {
        public Length cx, cy, r;
    }

    public static class Ellipse extends GraphicsElement {
        public Length cx, cy, rx, ry;
    }

    /** The points, x and y in turn. */
    public static class PolyLine extends GraphicsElement {
        public float[] points;
    }

    public static class Polygon extends PolyLine {
    }

    /** The x and y positions. */
    public static class TextContainer extends Container {
        public List<Length> x, y;
    }

    /** The text's own transform. */
    public static class Text extends TextContainer {
        public Matrix transform;
    }

    public static class TSpan extends TextContainer {
    }

    public static class TextSequence extends SvgObject {
        public String text;
    }

    /** Path data with relative, H/V and S/T forms already resolved to absolute segments. */
    public static class PathDefinition {
        private static final byte MOVE = 0, LINE = 1, CUBIC = 2, QUAD = 3, ARC = 4, CLOSE = 5;
        private final List<Byte> commands = new ArrayList<>();
        private final List<Float> values = new ArrayList<>();

        private void add(byte command, float... v) {
            commands.add(command);
            for (float f : v) values.add(f);
        }

        /** Replays the segments into the handler. */
        public void enumeratePath(PathInterface handler) {
            int i = 0;
            for (byte command : commands) {
                switch (command) {
                    case MOVE:
                        handler.moveTo(values.get(i), values.get(i + 1));
                        i += 2;
                        break;
                    case LINE:
                        handler.lineTo(values.get(i), values.get(i + 1));
                        i += 2;
                        break;
                    case CUBIC:
                        handler.cubicTo(values.get(i), values.get(i + 1), values.get(i + 2), values.get(i + 3), values.get(i + 4), values.get(i + 5));
                        i += 6;
                        break;
                    case QUAD:
                        handler.quadTo(values.get(i), values.get(i + 1), values.get(i + 2), values.get(i + 3));
                        i += 4;
                        break;
                    case ARC:
                        handler.arcTo(values.get(i), values.get(i + 1), values.get(i + 2), values.get(i + 3) != 0, values.get(i + 4) != 0, values.get(i + 5), values.get(i + 6));
                        i += 7;
                        break;
                    default:
                        handler.close();
                        break;
                }
            }
        }
    }

    // ---- parsing ----

    private void parse(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<Container> stack = new ArrayList<>();
        // depth of an element being skipped with its content, 0 when none
        int skipDepth = 0;
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                if (skipDepth > 0) {
                    skipDepth++;
                } else {
                    Container parent = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                    SvgObject obj = createElement(parser, parent);
                    if (obj == null) {
                        skipDepth = 1;
                    } else {
                        if (parent != null) parent.children.add(obj);
                        Container holder = obj instanceof Container ? (Container) obj : null;
                        // an svg with a viewBox holds its children in the viewBox group
                        if (obj instanceof Svg && !holder.children.isEmpty())
                            holder = (Container) holder.children.get(0);
                        stack.add(holder);
                    }
                }
            } else if (event == XmlPullParser.END_TAG) {
                if (skipDepth > 0) skipDepth--;
                else if (!stack.isEmpty()) stack.remove(stack.size() - 1);
            } else if (event == XmlPullParser.TEXT && skipDepth == 0 && !stack.isEmpty()) {
                Container parent = stack.get(stack.size() - 1);
                String text = parser.getText().replaceAll("\\s+", " ").trim();
                if (parent instanceof TextContainer && !text.isEmpty()) {
                    TextSequence seq = new TextSequence();
                    seq.text = text;
                    seq.style = parent.style;
                    parent.children.add(seq);
                }
            }
            event = parser.next();
        }
    }

    /** The element at the parser, or null for one that is skipped with its content. */
    private SvgObject createElement(XmlPullParser parser, Container parent) {
        String ns = parser.getNamespace();
        if (ns != null && !ns.isEmpty() && !ns.equals(SVG_NS)) return null;
        // a parentless element only when it is the root svg; text pieces only inside text
        String tag = parser.getName();
        if (parent == null && root != null) return null;
        if (parent == null && !tag.equals("svg")) return null;
        if (tag.equals("tspan") != (parent instanceof TextContainer)) return null;

        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String ans = parser.getAttributeNamespace(i);
            if (ans == null || ans.isEmpty() || ans.equals(XLINK_NS))
                attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        Matrix transform = parseTransform(attrs.get("transform"));

        SvgObject obj;
        switch (tag) {
            case "svg": {
                Svg svg = new Svg();
                svg.width = length(attrs.get("width"), null);
                svg.height = length(attrs.get("height"), null);
                // A percentage width or height becomes null here, whereas androidsvg keeps it as a
                // Length whose unit is percent.
                if (svg.width != null && svg.width.unit == Unit.percent) svg.width = null;
                if (svg.height != null && svg.height.unit == Unit.percent) svg.height = null;
                if (root == null) root = svg;
                obj = svg;
                break;
            }
            case "g": {
                Group g = new Group();
                g.transform = transform;
                obj = g;
                break;
            }
            case "defs":
                obj = new Defs();
                break;
            case "use": {
                Use use = new Use();
                use.href = attrs.get("href");
                if (use.href == null) return null;
                // androidsvg's Use holds x, y, width and height as Length fields. Here x and y are
                // read as bare numbers with their units dropped and folded into the transform, and
                // width and height are ignored.
                float x = number(attrs.get("x")), y = number(attrs.get("y"));
                if (x != 0 || y != 0) {
                    if (transform == null) transform = new Matrix();
                    transform.preTranslate(x, y);
                }
                use.transform = transform;
                obj = use;
                break;
            }
            case "path": {
                Path path = new Path();
                path.d = parsePath(attrs.get("d"));
                obj = path;
                break;
            }
            case "rect": {
                Rect rect = new Rect();
                rect.x = length(attrs.get("x"), 0);
                rect.y = length(attrs.get("y"), 0);
                rect.width = length(attrs.get("width"), 0);
                rect.height = length(attrs.get("height"), 0);
                obj = rect;
                break;
            }
            case "line": {
                Line line = new Line();
                line.x1 = length(attrs.get("x1"), 0);
                line.y1 = length(attrs.get("y1"), 0);
                line.x2 = length(attrs.get("x2"), 0);
                line.y2 = length(attrs.get("y2"), 0);
                obj = line;
                break;
            }
            case "circle": {
                Circle circle = new Circle();
                circle.cx = length(attrs.get("cx"), 0);
                circle.cy = length(attrs.get("cy"), 0);
                circle.r = length(attrs.get("r"), 0);
                obj = circle;
                break;
            }
            case "ellipse": {
                Ellipse ellipse = new Ellipse();
                ellipse.cx = length(attrs.get("cx"), 0);
                ellipse.cy = length(attrs.get("cy"), 0);
                ellipse.rx = length(attrs.get("rx"), 0);
                ellipse.ry = length(attrs.get("ry"), 0);
                obj = ellipse;
                break;
            }
            case "polyline":
            case "polygon": {
                PolyLine poly = tag.equals("polygon") ? new Polygon() : new PolyLine();
                List<Float> list = numbers(attrs.get("points"));
                // an odd number drops the last; no point draws nothing
                if (list.size() < 2) return null;
                poly.points = new float[list.size() & ~1];
                for (int i = 0; i < poly.points.length; i++) poly.points[i] = list.get(i);
                obj = poly;
                break;
            }
            case "text":
            case "tspan": {
                TextContainer text = tag.equals("text") ? new Text() : new TSpan();
                text.x = lengths(attrs.get("x"));
                text.y = lengths(attrs.get("y"));
                if (text instanceof Text) ((Text) text).transform = transform;
                obj = text;
                break;
            }
            default:
                return null;
        }
        if (obj instanceof GraphicsElement) ((GraphicsElement) obj).transform = transform;
        obj.style = parent != null ? parent.style : new Style();
        applyStyle(obj, attrs);
        registerId(attrs, obj);
        // androidsvg stores the viewBox as a field of the Svg and adds no element for it. Here it
        // becomes an extra Group child, which parse then uses as the parent of every later child,
        // so a tree walk meets one more level between the svg and its content.
        if (obj instanceof Svg && attrs.containsKey("viewBox")) {
            // the viewBox is mapped onto width/height (in their own units) by a group that
            // takes the children
            Group view = new Group();
            view.transform = viewBoxMatrix(numbers(attrs.get("viewBox")), ((Svg) obj).width, ((Svg) obj).height);
            view.style = obj.style;
            ((Svg) obj).children.add(view);
        }
        return obj;
    }

    private void registerId(Map<String, String> attrs, SvgObject obj) {
        String id = attrs.get("id");
        if (id != null && !ids.containsKey(id)) ids.put(id, obj);
    }

    /** Reads font-family, font-size and text-anchor from attributes and the style attribute. */
    private static void applyStyle(SvgObject obj, Map<String, String> attrs) {
        // Only these three properties are read. androidsvg's Style also carries fill, stroke and
        // the other presentation properties, and it applies CSS from style elements, which this
        // reader skips along with their content.
        Map<String, String> props = new HashMap<>();
        for (String key : new String[]{"font-family", "font-size", "text-anchor"}) {
            if (attrs.containsKey(key)) props.put(key, attrs.get(key));
        }
        String style = attrs.get("style");
        if (style != null) {
            for (String decl : style.split(";")) {
                int colon = decl.indexOf(':');
                if (colon > 0) props.put(decl.substring(0, colon).trim(), decl.substring(colon + 1).trim());
            }
        }
        if (props.isEmpty()) return;
        Style s = obj.style.copy();
        String family = props.get("font-family");
        if (family != null) {
            s.fontFamily = new ArrayList<>();
            for (String f : family.split(",")) s.fontFamily.add(f.trim().replace("'", "").replace("\"", ""));
        }
        Length size = length(props.get("font-size"), null);
        if (size != null && size.unit != Unit.percent) s.fontSize = size;
        String anchor = props.get("text-anchor");
        if ("middle".equals(anchor)) s.textAnchor = Style.TextAnchor.Middle;
        else if ("end".equals(anchor)) s.textAnchor = Style.TextAnchor.End;
        else if ("start".equals(anchor)) s.textAnchor = Style.TextAnchor.Start;
        obj.style = s;
    }

    /**
     * Scales and moves the viewBox into the width and height (uniformly, centred); without them
     * the viewBox only moves its corner to the origin.
     */
    private static Matrix viewBoxMatrix(List<Float> box, Length width, Length height) {
        Matrix m = new Matrix();
        if (box.size() < 4 || box.get(2) <= 0 || box.get(3) <= 0) return m;
        float vx = box.get(0), vy = box.get(1), vw = box.get(2), vh = box.get(3);
        if (width == null && height == null) {
            m.setTranslate(-vx, -vy);
            return m;
        }
        float w = width != null ? width.value : height.value * vw / vh;
        float h = height != null ? height.value : width.value * vh / vw;
        float scale = Math.min(w / vw, h / vh);
        m.setTranslate((w - vw * scale) / 2, (h - vh * scale) / 2);
        m.preScale(scale, scale);
        m.preTranslate(-vx, -vy);
        return m;
    }

    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");

    private static Matrix parseTransform(String value) {
        if (value == null) return null;
        Matrix result = new Matrix();
        Matrix m = new Matrix();
        Matcher matcher = TRANSFORM.matcher(value);
        while (matcher.find()) {
            List<Float> v = numbers(matcher.group(2));
            if (v.isEmpty()) continue;
            float v0 = v.get(0);
            switch (matcher.group(1)) {
                case "matrix":
                    if (v.size() < 6) continue;
                    m.setValues(new float[]{v0, v.get(2), v.get(4), v.get(1), v.get(3), v.get(5), 0, 0, 1});
                    break;
                case "translate":
                    m.setTranslate(v0, v.size() > 1 ? v.get(1) : 0);
                    break;
                case "scale":
                    m.setScale(v0, v.size() > 1 ? v.get(1) : v0);
                    break;
                case "rotate":
                    if (v.size() > 2) m.setRotate(v0, v.get(1), v.get(2));
                    else m.setRotate(v0);
                    break;
                case "skewX":
                    m.setSkew((float) Math.tan(Math.toRadians(v0)), 0);
                    break;
                default:
                    m.setSkew(0, (float) Math.tan(Math.toRadians(v0)));
                    break;
            }
            result.preConcat(m);
        }
        return result;
    }

    private static final Pattern LENGTH = Pattern.compile("\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?)\\s*(px|em|ex|in|cm|mm|pt|pc|%)?\\s*");

    /** A length with its unit; a number alone is in px. Missing or bad values give def. */
    private static Length length(String value, Integer def) {
        Matcher m = value != null ? LENGTH.matcher(value) : null;
        if (m == null || !m.matches()) return def != null ? new Length(def, Unit.px) : null;
        String unit = m.group(2);
        Unit u = unit == null ? Unit.px : unit.equals("%") ? Unit.percent : Unit.valueOf(unit);
        return new Length(Float.parseFloat(m.group(1)), u);
    }

    private static List<Length> lengths(String value) {
        if (value == null) return null;
        List<Length> list = new ArrayList<>();
        for (String part : value.trim().split("[\\s,]+")) {
            Length l = length(part, null);
            if (l != null) list.add(l);
        }
        return list.isEmpty() ? null : list;
    }

    private static float number(String value) {
        Length l = length(value, 0);
        return l.value;
    }

    private static List<Float> numbers(String value) {
        List<Float> list = new ArrayList<>();
        if (value == null) return list;
        NumberScanner s = new NumberScanner(value);
        while (s.hasNumber()) list.add(s.number());
        return list;
    }

    /** Numbers as SVG writes them: "1-2", ".5.5" and "1e3" included, commas or spaces between. */
    private static class NumberScanner {
        final String s;
        int pos;

        NumberScanner(String s) {
            this.s = s;
        }

        void skip() {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
        }

        boolean hasNumber() {
            skip();
            if (pos >= s.length()) return false;
            char c = s.charAt(pos);
            return Character.isDigit(c) || c == '-' || c == '+' || c == '.';
        }

        float number() {
            skip();
            int start = pos;
            if (pos < s.length() && (s.charAt(pos) == '-' || s.charAt(pos) == '+')) pos++;
            boolean dot = false;
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isDigit(c)) pos++;
                else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else break;
            }
            if (pos < s.length() && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int e = pos + 1;
                if (e < s.length() && (s.charAt(e) == '-' || s.charAt(e) == '+')) e++;
                if (e < s.length() && Character.isDigit(s.charAt(e))) {
                    pos = e;
                    while (pos < s.length() && Character.isDigit(s.charAt(pos))) pos++;
                }
            }
            try {
                return Float.parseFloat(s.substring(start, pos));
            } catch (NumberFormatException ex) {
                pos = s.length();
                return 0;
            }
        }

        /** An arc flag: a single 0 or 1, which may run into the next number. */
        boolean flag() {
            skip();
            return pos < s.length() && s.charAt(pos++) == '1';
        }

        char command() {
            skip();
            return pos < s.length() ? s.charAt(pos++) : 0;
        }
    }

    /** Reads path data; an error ends the path where it happened. */
    private static PathDefinition parsePath(String d) {
        PathDefinition def = new PathDefinition();
        if (d == null) return def;
        NumberScanner s = new NumberScanner(d);
        float x = 0, y = 0, startX = 0, startY = 0;
        // last control point, for S and T
        float cx = 0, cy = 0;
        char last = 0;
        char cmd = s.command();
        if (cmd != 'M' && cmd != 'm') return def;
        while (cmd != 0) {
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            char upper = Character.toUpperCase(cmd);
            if (upper == 'Z') {
                def.add(PathDefinition.CLOSE);
                x = startX;
                y = startY;
            } else {
                if (!s.hasNumber()) return def;
                switch (upper) {
                    case 'M':
                        x = ox + s.number();
                        y = oy + s.number();
                        startX = x;
                        startY = y;
                        def.add(PathDefinition.MOVE, x, y);
                        // further pairs are lines
                        cmd = rel ? 'l' : 'L';
                        break;
                    case 'L':
                        x = ox + s.number();
                        y = oy + s.number();
                        def.add(PathDefinition.LINE, x, y);
                        break;
                    case 'H':
                        x = ox + s.number();
                        def.add(PathDefinition.LINE, x, y);
                        break;
                    case 'V':
                        y = oy + s.number();
                        def.add(PathDefinition.LINE, x, y);
                        break;
                    case 'C':
                    case 'S': {
                        float x1, y1;
                        if (upper == 'C') {
                            x1 = ox + s.number();
                            y1 = oy + s.number();
                        } else if (last == 'C' || last == 'S') {
                            x1 = 2 * x - cx;
                            y1 = 2 * y - cy;
                        } else {
                            x1 = x;
                            y1 = y;
                        }
                        cx = ox + s.number();
                        cy = oy + s.number();
                        x = ox + s.number();
                        y = oy + s.number();
                        def.add(PathDefinition.CUBIC, x1, y1, cx, cy, x, y);
                        break;
                    }
                    case 'Q':
                    case 'T':
                        if (upper == 'Q') {
                            cx = ox + s.number();
                            cy = oy + s.number();
                        } else if (last == 'Q' || last == 'T') {
                            cx = 2 * x - cx;
                            cy = 2 * y - cy;
                        } else {
                            cx = x;
                            cy = y;
                        }
                        x = ox + s.number();
                        y = oy + s.number();
                        def.add(PathDefinition.QUAD, cx, cy, x, y);
                        break;
                    case 'A': {
                        float rx = s.number(), ry = s.number(), rot = s.number();
                        boolean large = s.flag(), sweep = s.flag();
                        x = ox + s.number();
                        y = oy + s.number();
                        def.add(PathDefinition.ARC, rx, ry, rot, large ? 1 : 0, sweep ? 1 : 0, x, y);
                        break;
                    }
                    default:
                        return def;
                }
            }
            last = upper == 'M' ? 'L' : upper;
            // numbers right after a segment repeat its command
            if (upper == 'Z' || !s.hasNumber()) cmd = s.command();
        }
        return def;
    }
}
