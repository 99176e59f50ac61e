/*
 * Models a wrapping text box in which sticker tokens of the form [[st:classic/id]] behave as one
 * indivisible unit when their ID is known and available. units() splits the text into code-point
 * units and sticker units and is rebuilt on demand, so snap, previous, next and layout always put
 * the caret on a unit boundary. layout flows units into rows by measured width and emits Stops
 * (offset, x, row), which hit, vertical and homeEnd use to map screen points to offsets. Edits
 * pass through insert, which enforces the length limit and records a bounded undo state, while set
 * resets everything.
 */
package cn.evtaro.dwcorporate;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Editor model: snaps offsets across st: tokens, owns selection, wraps and inverse edits. */
public final class InlineComposerModel {
    /**
     * A cell's y is line * LINE.
     */
    public static final int LINE = 20;
    /**
     * Fixed width of a sticker cell, and also the smallest usable layout width.
     */
    public static final int IMAGE = 18;
    /**
     * Group 1 is the sticker ID of 1 to 40 lowercase letters, digits, underscores or hyphens; a
     * match counts only when the ID is in InlineStickerText.IDS.
     */
    private static final Pattern TOKEN = Pattern.compile("\\[\\[st:classic/([a-z0-9_-]{1,40})\\]\\]");
    private final Predicate<String> available;
    private final ToIntFunction<String> measure;
    private String value = "";
    private int cursor;
    private int anchor;
    /**
     * Maximum length in UTF-16 chars, kept between 1 and 600.
     */
    private int limit = 240;
    /**
     * Row used to place the caret when one offset has stops on two rows at a wrap; -1 means no
     * preference.
     */
    private int lineHint = -1;
    /**
     * Column remembered across consecutive vertical moves; -1 means take it from the caret.
     */
    private int preferredX = -1;
    private final Deque<State> undo = new ArrayDeque<>();
    private final Deque<State> redo = new ArrayDeque<>();

    public InlineComposerModel(ToIntFunction<String> measure, Predicate<String> available) {
        this.measure = measure;
        this.available = available;
    }

    public String text() { return value; }
    public int cursor() { return cursor; }
    public int anchor() { return anchor; }
    public boolean selected() { return cursor != anchor; }
    public int low() { return Math.min(cursor, anchor); }
    public int high() { return Math.max(cursor, anchor); }
    public String selection() { return value.substring(low(), high()); }
    public int limit() { return limit; }

    /**
     * Shrinking the limit truncates through set, which also wipes both histories.
     */
    public void limit(int value) {
        if (value < 1 || value > 600) throw new IllegalArgumentException("limit");
        this.limit = value;
        if (this.value.length() > limit) set(safePrefix(this.value, limit));
    }

    public void set(String text) {
        value = safePrefix(clean(text), limit);
        cursor = anchor = value.length();
        preferredX = -1;
        lineHint = -1;
        undo.clear();
        redo.clear();
    }

    private String clean(String text) {
        if (text == null) return "";
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char next = text.charAt(index);
            if (next == '\r') {
                if (index + 1 < text.length() && text.charAt(index + 1) == '\n') index++;
                output.append('\n');
            } else if (next == '\t') output.append(' ');
            else if (next == '\n' || !Character.isISOControl(next)) output.append(next);
        }
        return output.toString();
    }

    private String safePrefix(String text, int maximum) {
        if (text.length() <= maximum) return text;
        int end = Math.max(0, maximum);
        // Steps back one char so the cut never splits a surrogate pair.
        if (end > 0 && end < text.length() && Character.isHighSurrogate(text.charAt(end - 1))
                && Character.isLowSurrogate(text.charAt(end))) end--;
        Matcher matcher = TOKEN.matcher(text);
        while (matcher.find()) {
            // A known token that straddles the cut is dropped whole; for example, "ab" followed by
            // a 16-char token with limit 5 keeps only "ab". Unknown IDs may be cut mid-token.
            if (InlineStickerText.IDS.contains(matcher.group(1)) && matcher.start() < end && matcher.end() > end) {
                end = matcher.start();
                break;
            }
        }
        return text.substring(0, end);
    }

    public List<Unit> units() {
        ArrayList<Unit> output = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(value);
        int position = 0;
        while (matcher.find()) {
            // Skipped tokens are not lost: position stays put, so chars later emits them as plain
            // characters.
            if (!InlineStickerText.IDS.contains(matcher.group(1)) || !available.test(matcher.group(1))) continue;
            chars(output, position, matcher.start());
            output.add(new Unit("", matcher.group(1), matcher.start(), matcher.end()));
            position = matcher.end();
        }
        chars(output, position, value.length());
        return output;
    }

    private void chars(List<Unit> output, int start, int end) {
        for (int index = start; index < end;) {
            // Advances by code point so a surrogate pair forms a single unit.
            int next = index + Character.charCount(value.codePointAt(index));
            output.add(new Unit(value.substring(index, next), "", index, next));
            index = next;
        }
    }

    /**
     * An offset inside a unit moves to the nearer edge, with ties going to the end; for a token
     * spanning 2..20, offset 5 snaps to 2 and offsets 10 and 11 snap to 20.
     */
    private int snap(int offset) {
        int clamped = Math.max(0, Math.min(value.length(), offset));
        for (Unit unit : units()) {
            if (unit.start() < clamped && clamped < unit.end()) {
                return clamped - unit.start() < unit.end() - clamped ? unit.start() : unit.end();
            }
        }
        return clamped;
    }

    public void select(int start, int end) {
        anchor = snap(start);
        cursor = snap(end);
        preferredX = -1;
        lineHint = -1;
    }

    /**
     * Collapses the selection unless keepAnchor is set, and records the row so a wrap-boundary
     * offset keeps its line.
     */
    private void place(int offset, boolean keepAnchor, int row) {
        cursor = snap(offset);
        if (!keepAnchor) anchor = cursor;
        lineHint = row;
    }

    public Layout layout(int width) {
        int usable = Math.max(IMAGE, width);
        ArrayList<Cell> cells = new ArrayList<>();
        ArrayList<Stop> stops = new ArrayList<>();
        int x = 0;
        int line = 0;
        stops.add(new Stop(0, 0, 0));
        for (Unit unit : units()) {
            if (unit.text().equals("\n")) {
                // A newline cell fills the rest of its row, at least 4 wide, and gets stops both
                // before it and at x 0 on the next row.
                cells.add(new Cell(unit.text(), "", unit.start(), unit.end(), x, line * LINE, Math.max(4, usable - x), true));
                stops.add(new Stop(unit.start(), x, line));
                line++;
                x = 0;
                stops.add(new Stop(unit.end(), x, line));
                continue;
            }
            int cellWidth = unit.image() ? IMAGE : Math.max(1, measure.applyAsInt(unit.text()));
            // A unit wraps only when x > 0, so a unit wider than the row sits alone on it. With
            // usable 30 and widths 12, 12, 12, the third unit's start gets stops at (24, row 0)
            // and (0, row 1).
            if (x > 0 && x + cellWidth > usable) {
                line++;
                x = 0;
                stops.add(new Stop(unit.start(), 0, line));
            }
            cells.add(new Cell(unit.text(), unit.id(), unit.start(), unit.end(), x, line * LINE, cellWidth, false));
            stops.add(new Stop(unit.start(), x, line));
            x += cellWidth;
            stops.add(new Stop(unit.end(), x, line));
        }
        // lines is line + 1, so empty text still lays out as one row.
        return new Layout(List.copyOf(cells), List.copyOf(stops), line + 1, usable);
    }

    public Stop position(Layout layout) { return layout.position(cursor, lineHint); }

    public void hit(Layout layout, int mouseX, int row, boolean keepAnchor) {
        Stop stop = layout.hit(mouseX, row);
        place(stop.offset(), keepAnchor, stop.row());
        preferredX = -1;
    }

    /**
     * preferredX is not reset here, so repeated up and down moves return to the starting column
     * after crossing shorter rows.
     */
    public void vertical(Layout layout, int delta, boolean keepAnchor) {
        Stop current = position(layout);
        if (preferredX < 0) preferredX = current.x();
        Stop target = layout.hit(preferredX, current.row() + delta);
        place(target.offset(), keepAnchor, target.row());
    }

    public void homeEnd(Layout layout, boolean end, boolean whole, boolean keepAnchor) {
        if (whole) place(end ? value.length() : 0, keepAnchor, -1);
        else {
            int line = position(layout).row();
            // Integer.MAX_VALUE / 2 selects the rightmost stop on the row while keeping every
            // distance below hit's initial Integer.MAX_VALUE; with Integer.MAX_VALUE itself, a
            // stop at x 0 could not be chosen.
            place(layout.hit(end ? Integer.MAX_VALUE / 2 : 0, line).offset(), keepAnchor, line);
        }
        preferredX = -1;
    }

    /**
     * Returns the start of the last unit that begins before offset, or 0.
     */
    private int previous(int offset) {
        int previous = 0;
        for (Unit unit : units()) {
            if (unit.start() >= offset) break;
            previous = unit.start();
        }
        return previous;
    }

    /**
     * Returns the end of the first unit that ends after offset, or the text length.
     */
    private int next(int offset) {
        for (Unit unit : units()) if (unit.end() > offset) return unit.end();
        return value.length();
    }

    private boolean whitespaceAt(int offset) { return offset >= 0 && offset < value.length() && Character.isWhitespace(value.codePointAt(offset)); }

    private boolean imageAt(int offset) {
        for (Unit unit : units()) if (unit.start() == offset) return unit.image();
        return false;
    }

    public void horizontal(int direction, boolean keepAnchor, boolean word) {
        // A plain arrow key with a selection collapses it to the edge in that direction without
        // moving further.
        if (selected() && !keepAnchor && !word) {
            place(direction < 0 ? low() : high(), false, -1);
            preferredX = -1;
            return;
        }
        int target = cursor;
        // In "ab  cd", a backward word move from 6 stops at 4, and from 4 it skips the spaces and
        // the run to 0; a sticker counts as a word on its own.
        if (word) {
            if (direction < 0) {
                while (target > 0 && whitespaceAt(previous(target))) target = previous(target);
                if (target > 0 && imageAt(previous(target))) target = previous(target);
                else while (target > 0 && !whitespaceAt(previous(target)) && !imageAt(previous(target))) target = previous(target);
            } else {
                if (imageAt(target)) target = next(target);
                else while (target < value.length() && !whitespaceAt(target) && !imageAt(target)) target = next(target);
                while (target < value.length() && whitespaceAt(target)) target = next(target);
            }
        } else target = direction < 0 ? previous(target) : next(target);
        place(target, keepAnchor, -1);
        preferredX = -1;
    }

    /**
     * Keeps at most 32 states and drops the oldest; any new edit invalidates redo.
     */
    private void checkpoint() {
        undo.push(new State(value, cursor, anchor));
        while (undo.size() > 32) undo.removeLast();
        redo.clear();
    }

    public boolean insert(String text, boolean reject) {
        String cleaned = clean(text);
        // Room is measured as if the selection were already removed; with limit 10, length 8 and 3
        // selected, room is 5, so a 7-char paste is rejected or cut to at most 5.
        int afterSelection = value.length() - (high() - low());
        int room = limit - afterSelection;
        if (cleaned.length() > room) {
            if (reject) return false;
            cleaned = safePrefix(cleaned, room);
        }
        // An empty insertion with nothing selected is a no-op and records no undo state.
        if (cleaned.isEmpty() && !selected()) return false;
        checkpoint();
        int start = low();
        value = value.substring(0, start) + cleaned + value.substring(high());
        cursor = anchor = start + cleaned.length();
        preferredX = -1;
        lineHint = -1;
        return true;
    }

    public boolean erase(boolean backward, boolean word) {
        // With no selection, the unit or word in that direction is selected first; at the edge of
        // the text nothing moves and false is returned.
        if (!selected()) {
            int before = cursor;
            horizontal(backward ? -1 : 1, true, word);
            if (cursor == before) return false;
        }
        return insert("", true);
    }

    public boolean undo(boolean reverse) {
        // reverse=true performs redo; the current state goes onto the opposite stack so the step
        // can be reversed again.
        Deque<State> source = reverse ? redo : undo;
        Deque<State> target = reverse ? undo : redo;
        if (source.isEmpty()) return false;
        target.push(new State(value, cursor, anchor));
        State next = source.pop();
        value = next.text();
        cursor = next.cursor();
        anchor = next.anchor();
        preferredX = -1;
        lineHint = -1;
        return true;
    }

    /** Plain text for narration; stickers are read as their IDs rather than raw tokens. */
    public String narration() {
        StringBuilder speech = new StringBuilder();
        // Each sticker is read as its ID padded with spaces, so text "a" followed by a sticker
        // with ID cat reads as "a cat ".
        for (Unit unit : units()) speech.append(unit.image() ? " " + unit.id() + " " : unit.text());
        return speech.toString();
    }

    private record State(String text, int cursor, int anchor) {}
    /**
     * text is empty for stickers and id is empty for characters; start and end are offsets into
     * the text.
     */
    public record Unit(String text, String id, int start, int end) { public boolean image() { return !id.isEmpty(); } }
    public record Cell(String text, String id, int start, int end, int x, int y, int width, boolean newline) { public boolean image() { return !id.isEmpty(); } }
    public record Stop(int offset, int x, int row) {}
    public record Layout(List<Cell> cells, List<Stop> stops, int lines, int width) {
        /**
         * Prefers a stop at this offset on the hinted row, then the last stop with that offset,
         * and otherwise the first stop.
         */
        public Stop position(int offset, int row) {
            Stop fallback = stops.get(0);
            for (Stop stop : stops) if (stop.offset() == offset) {
                fallback = stop;
                if (stop.row() == row) return stop;
            }
            return fallback;
        }
        public Stop hit(int x, int line) {
            // Clamps the row into range and takes the stop on it nearest to x, where the earlier
            // stop wins a tie; if the row has no stops, the final stop is used.
            int clamped = Math.max(0, Math.min(lines - 1, line));
            Stop best = null;
            int distance = Integer.MAX_VALUE;
            for (Stop stop : stops) if (stop.row() == clamped && Math.abs(stop.x() - x) < distance) {
                best = stop;
                distance = Math.abs(stop.x() - x);
            }
            return best == null ? stops.get(stops.size() - 1) : best;
        }
    }
}
