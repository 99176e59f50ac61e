/*
 * Converts chat text containing [[st:classic/id]] tokens into text and sticker parts, then wraps
 * those parts into positioned spans. A token becomes an image only when its id is in IDS and the
 * availability predicate accepts it; other tokens remain literal text. Layout picks its sizes from
 * the mix of content, so a message made only of stickers gets larger images.
 */
package cn.evtaro.dwcorporate;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InlineStickerText {
    public static final int MAX_TEXT = 240;
    public static final List<String> IDS = List.of("kekw", "omegalul", "poggers", "pepehands",
            "monkas", "sadge", "pepelaugh", "widepeepohappy", "5head", "lulw", "pog", "pepega");
    /**
     * Ids are 1 to 40 characters of lowercase letters, digits, underscore or hyphen; longer or
     * uppercase ids never match.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[st:classic/([a-z0-9_-]{1,40})\\]\\]");
    public record Part(String text, String id) { public boolean image() { return !id.isEmpty(); } }
    public record Span(String text, String id, int x, int y, int width, int height) { public boolean image() { return !id.isEmpty(); } }
    public record Layout(List<Span> spans, int width, int height, boolean pureImages) {}
    private InlineStickerText() {}
    public static String token(String id) { if (!IDS.contains(id)) throw new IllegalArgumentException("Unknown sticker"); return "[[st:classic/" + id + "]]"; }
    public static List<Part> parse(String text, Predicate<String> available) {
        // Empty text yields an empty list, and null text throws NullPointerException.
        Objects.requireNonNull(text); List<Part> parts = new ArrayList<>(); Matcher matcher = TOKEN.matcher(text); int offset = 0;
        while (matcher.find()) if (IDS.contains(matcher.group(1)) && available.test(matcher.group(1))) {
            if (matcher.start() > offset) parts.add(new Part(text.substring(offset, matcher.start()), ""));
            parts.add(new Part("", matcher.group(1))); offset = matcher.end();
        }
        if (offset < text.length()) parts.add(new Part(text.substring(offset), ""));
        return List.copyOf(parts);
    }
    public static Layout layout(String text, int width, ToIntFunction<String> measure, Predicate<String> available) {
        // Widths below 40 are rejected with an IllegalArgumentException.
        if (width < 40) throw new IllegalArgumentException("Width"); List<Part> parsed = parse(text, available);
        boolean pure = parsed.stream().anyMatch(Part::image) && parsed.stream().allMatch(part -> part.image() || part.text().isBlank());
        // Stickers alone with only blank text use 24-pixel images on 28-pixel lines; mixed content
        // uses 18 on 22; plain text uses 11-pixel lines.
        int image = pure ? 24 : 18, line = pure ? 28 : parsed.stream().anyMatch(Part::image) ? 22 : 11;
        int x = 0, y = 0, maxWidth = 0; List<Span> spans = new ArrayList<>();
        for (Part part : parsed) {
            if (part.image()) {
                // Wrapping happens only when x > 0, so an item wider than the width still gets a
                // line to itself instead of looping.
                if (x > 0 && x + image > width) { maxWidth = Math.max(maxWidth, x); x = 0; y += line; }
                spans.add(new Span("", part.id(), x, y, image, image)); x += image + 2; continue;
            }
            for (int index = 0; index < part.text().length(); ) {
                int codePoint = part.text().codePointAt(index); String unit = new String(Character.toChars(codePoint));
                index += Character.charCount(codePoint);
                if (codePoint == '\n') { maxWidth = Math.max(maxWidth, x); x = 0; y += line; continue; }
                int glyph = Math.max(0, measure.applyAsInt(unit));
                if (x > 0 && x + glyph > width) { maxWidth = Math.max(maxWidth, x); x = 0; y += line; }
                // Glyphs are 9 pixels tall and centred in the line; for example, a 22-pixel line
                // puts them at y + 6.
                spans.add(new Span(unit, "", x, y + (line - 9) / 2, glyph, 9)); x += glyph;
            }
        }
        maxWidth = Math.max(maxWidth, x);
        // The reported width is kept between 1 and the given width, and the height covers at least
        // one line.
        return new Layout(List.copyOf(spans), Math.max(1, Math.min(width, maxWidth)), Math.max(line, y + line), pure);
    }
}
