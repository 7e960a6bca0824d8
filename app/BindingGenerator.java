/*
 * Generates Java source for one binding class per layout XML file in the directory args[0],
 * writing each under args[1] in the databinding package directory. main parses each file and
 * builds the class text. collect walks the element tree into an ordered map from id to a pair of
 * type and include marker. type turns a tag into a class name, and camel forms the class and field
 * names. Layouts whose root is merge get no class, and each run overwrites earlier output of the
 * same name.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes a view-binding class for each layout, shaped as Android's view binding makes them:
 * com.rensatro.tklive.databinding.XxxBinding with getRoot(), inflate(...), bind(View) and a
 * field for each view that has an id (an {@code <include>} with an id gets the included layout's binding).
 */
public class BindingGenerator {
    /**
     * Namespace URI of the android: attributes; getAttributeNS matches by this URI, which needs
     * the namespace-aware parser set up in main.
     */
    static final String ANDROID = "http://schemas.android.com/apk/res/android";

    public static void main(String[] args) throws Exception {
        File layouts = new File(args[0]);
        File out = new File(args[1], "com/rensatro/tklive/databinding");
        out.mkdirs();
        // listFiles gives null when args[0] is not a readable directory, and then nothing is
        // generated.
        File[] files = layouts.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return;
        for (File f : files) {
            String layout = f.getName().replace(".xml", "");
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(f).getDocumentElement();
            // A merge root has no single view that rootView could be cast to, so the layout is
            // skipped.
            if (root.getTagName().equals("merge")) continue;
            // LinkedHashMap keeps fields in document order; a repeated id keeps its first position
            // but takes the later element's type.
            Map<String, String[]> fields = new LinkedHashMap<>();
            collect(root, fields);
            // For example activity_main.xml gives ActivityMainBinding.
            String cls = camel(layout, true) + "Binding";
            String rootType = type(root);
            StringBuilder s = new StringBuilder();
            s.append("// Generated from res/layout/").append(f.getName()).append(" by app/BindingGenerator.java.\n");
            s.append("package com.rensatro.tklive.databinding;\n\n");
            s.append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n");
            s.append("import com.wxbocai.live.R;\n\n");
            s.append("public final class ").append(cls).append(" {\n");
            s.append("    private final ").append(rootType).append(" rootView;\n");
            for (Map.Entry<String, String[]> e : fields.entrySet())
                s.append("    public final ").append(e.getValue()[0]).append(' ').append(camel(e.getKey(), false)).append(";\n");
            s.append("\n    private ").append(cls).append("(").append(rootType).append(" rootView) {\n");
            s.append("        this.rootView = rootView;\n");
            for (Map.Entry<String, String[]> e : fields.entrySet()) {
                String name = camel(e.getKey(), false), t = e.getValue()[0];
                // A non-null second entry marks an include: the field is filled by the included
                // layout's own bind, called on the view found by that id.
                if (e.getValue()[1] != null)
                    s.append("        this.").append(name).append(" = ").append(t).append(".bind(rootView.findViewById(R.id.").append(e.getKey()).append("));\n");
                else
                    s.append("        this.").append(name).append(" = rootView.findViewById(R.id.").append(e.getKey()).append(");\n");
            }
            s.append("    }\n\n");
            s.append("    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n");
            s.append("    public static ").append(cls).append(" inflate(LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n");
            s.append("    public static ").append(cls).append(" inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {\n");
            // The generated inflate always inflates detached and adds the view itself, so passing
            // attachToParent true needs a non-null parent.
            s.append("        View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n");
            s.append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n");
            // The generated bind casts the given view to the root type, so it must be the root
            // view of this layout.
            s.append("    public static ").append(cls).append(" bind(View rootView) {\n        return new ").append(cls).append("((").append(rootType).append(") rootView);\n    }\n}\n");
            Files.writeString(new File(out, cls + ".java").toPath(), s.toString());
        }
    }

    static void collect(Element e, Map<String, String[]> fields) {
        String id = e.getAttributeNS(ANDROID, "id");
        // Only ids written as @+id/ or @id/ count; the name is the text after the slash, e.g.
        // @+id/tv_title gives tv_title.
        if (id.startsWith("@+id/") || id.startsWith("@id/")) {
            String name = id.substring(id.indexOf('/') + 1);
            if (e.getTagName().equals("include")) {
                String layout = e.getAttribute("layout").replace("@layout/", "");
                fields.put(name, new String[]{camel(layout, true) + "Binding", "include"});
            } else if (!e.getTagName().equals("fragment")) {
                fields.put(name, new String[]{type(e), null});
            }
        }
        // Children are visited after their parent, so a parent's id comes first in the map; text
        // and comment nodes are skipped.
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) collect((Element) n, fields);
    }

    static String type(Element e) {
        // Precedence is tools:viewBindingType, then the tag name, then the class attribute of a
        // view tag. A dotted name is kept as fully qualified. Bare names go to android.view for
        // the five listed, android.webkit for WebView and android.widget otherwise, so TextView
        // gives android.widget.TextView.
        String t = e.getAttributeNS("http://schemas.android.com/tools", "viewBindingType");
        if (t.isEmpty()) t = e.getTagName();
        if (t.equals("view") && e.hasAttribute("class")) t = e.getAttribute("class");
        if (t.contains(".")) return t;
        switch (t) {
            case "View": case "ViewStub": case "SurfaceView": case "TextureView": case "ViewGroup": return "android.view." + t;
            case "WebView": return "android.webkit." + t;
            default: return "android.widget." + t;
        }
    }

    /**
     * Each underscore is dropped and capitalises the next character, and upper also capitalises
     * the first. For example tv_title gives tvTitle with upper false and TvTitle with upper true,
     * and a trailing underscore adds nothing.
     */
    static String camel(String s, boolean upper) {
        StringBuilder b = new StringBuilder();
        boolean up = upper;
        for (char c : s.toCharArray()) {
            if (c == '_') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }
}
