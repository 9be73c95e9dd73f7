/*
 * Reads R.java into a map from each inner class name to its field names and ids, normalized as
 * eight-digit hex, then walks every res/ subfolder to collect the names each resource type
 * defines, and writes one public element per defined name with the id R.java gives it. Names come
 * from tags in values folders, from file names elsewhere, and from @+id declarations in any file.
 * A type with no class in R.java gets freshly numbered ids, and the output is written only if
 * every other name was found.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Build tool: writes a public.xml that gives each resource defined under res/ the id the committed
 * R.java holds for it, so that aapt packages the resources under the ids the code was compiled with.
 * Usage: java tools/GenPublicXml.java R.java resDir out/public.xml
 * Fails (exit 2) when res/ defines a resource that R.java lacks; a type R.java has no class for (xml) gets ids past its types.
 */
public class GenPublicXml {
    public static void main(String[] args) throws Exception {
        String r = Files.readString(new File(args[0]).toPath(), StandardCharsets.UTF_8);
        Map<String, Map<String, String>> ids = new TreeMap<>();
        // The body match ends at the first newline followed by one tab and a closing brace, so
        // this depends on R.java indenting its inner classes by exactly one tab.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n\\t\\}", Pattern.DOTALL).matcher(r);
        while (cls.find()) {
            Map<String, String> m = new TreeMap<>();
            Matcher f = Pattern.compile("public static final int (\\w+) = (0x[0-9a-fA-F]+|\\d+);").matcher(cls.group(2));
            while (f.find()) {
                // Decimal and hex values normalize alike, e.g. 2130837504 becomes 0x7f020000.
                long v = f.group(2).startsWith("0x") ? Long.parseLong(f.group(2).substring(2), 16) : Long.parseLong(f.group(2));
                m.put(f.group(1), String.format("0x%08x", v));
            }
            ids.put(cls.group(1), m);
        }
        Map<String, TreeSet<String>> defined = new TreeMap<>();
        Pattern valueTag = Pattern.compile("<(string-array|integer-array|string|color|dimen|bool|integer|array|plurals|style|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
        Pattern typeAttr = Pattern.compile("type=\"(\\w+)\"");
        Pattern newId = Pattern.compile("@\\+id/(\\w+)");
        for (File dir : new File(args[1]).listFiles()) {
            if (!dir.isDirectory()) continue;
            // Qualifiers after the first dash are dropped, so drawable-hdpi and drawable share the
            // type drawable, and the TreeSet keeps a name defined in both only once.
            String type = dir.getName().split("-")[0];
            for (File f : dir.listFiles()) {
                if (f.getName().equals("public.xml")) continue;
                // ISO-8859-1 maps every byte to one char, so binary files such as images decode
                // without error.
                String text = Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
                if (type.equals("values")) {
                    // Quantity items inside plurals are renamed to pitem so that valueTag's item
                    // alternative does not count them as resources.
                    text = Pattern.compile("(?s)<plurals\\b.*?</plurals>").matcher(text).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("<item\\b", "<pitem")));
                    // Items inside a style are removed because their name attributes name style
                    // attributes, not resources.
                    text = Pattern.compile("(?s)<style\\b[^>]*>.*?</style>").matcher(text).replaceAll(m -> Matcher.quoteReplacement(m.group().replaceAll("(?s)<item\\b.*?</item>", "")));
                    Matcher m = valueTag.matcher(text);
                    while (m.find()) {
                        String t = m.group(1);
                        if (t.endsWith("array")) t = "array";
                        if (t.equals("item")) {
                            Matcher ta = typeAttr.matcher(m.group(2) + m.group(4));
                            // An item without a type attribute defines nothing here; one with
                            // type="id" is filed under id.
                            if (!ta.find()) continue;
                            t = ta.group(1);
                        }
                        if (m.group(3).contains(":")) continue;
                        defined.computeIfAbsent(t, k -> new TreeSet<>()).add(m.group(3));
                    }
                } else if (!f.getName().startsWith(".")) {
                    // Everything from the first dot is cut, so icon.9.png gives icon.
                    defined.computeIfAbsent(type, k -> new TreeSet<>()).add(f.getName().replaceAll("\\..*$", ""));
                }
                // Runs for values files too, so ids declared inline anywhere are collected.
                Matcher m = newId.matcher(text);
                while (m.find()) defined.computeIfAbsent("id", k -> new TreeSet<>()).add(m.group(1));
            }
        }
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        int missing = 0;
        int freeType = 0x0e; // resource types R.java has no class for (xml) go past R.java's types
        for (Map.Entry<String, TreeSet<String>> e : defined.entrySet()) {
            int entry = 0;
            if (!ids.containsKey(e.getKey())) {
                Map<String, String> m = new TreeMap<>();
                // Names are numbered in sorted order, e.g. the first such type with names a and b
                // gets 0x7f0e0000 and 0x7f0e0001, and the next such type starts at 0x7f0f0000.
                for (String name : e.getValue()) m.put(name, String.format("0x7f%02x%04x", freeType, entry++));
                ids.put(e.getKey(), m);
                freeType++;
            }
            for (String name : e.getValue()) {
                // Dots become underscores because R.java field names cannot hold dots, so a style
                // named Theme.Dark is looked up as Theme_Dark.
                String id = ids.getOrDefault(e.getKey(), Map.of()).get(name.replace('.', '_'));
                if (id == null) {
                    System.err.println("GenPublicXml: " + e.getKey() + "/" + name + " is defined under res/ but R.java has no id for it");
                    missing++;
                    continue;
                }
                // Each id also gets an item declaring it, so aapt has a definition behind every
                // public id.
                if (e.getKey().equals("id")) out.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                out.append("  <public type=\"").append(e.getKey()).append("\" name=\"").append(name)
                        .append("\" id=\"").append(id).append("\"/>\n");
            }
        }
        // The loop keeps going past misses, so every missing name is reported before the run exits
        // without writing the output file.
        if (missing > 0) System.exit(2);
        out.append("</resources>\n");
        File dest = new File(args[2]);
        dest.getParentFile().mkdirs();
        Files.writeString(dest.toPath(), out.toString(), StandardCharsets.UTF_8);
    }
}
