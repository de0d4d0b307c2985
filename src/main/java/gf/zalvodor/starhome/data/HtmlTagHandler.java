/*
 * Html.TagHandler for ul, ol and li, the tags Html.fromHtml passes on. It keeps a stack of open
 * lists in lists, pushed on each opening ul/ol and popped on each closing one. Each li reads the
 * top of the stack to choose a bullet or the next number. The stack lives in the instance, so a
 * handler reused across fromHtml calls carries over any lists left open.
 */
package gf.zalvodor.starhome.data;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

import java.util.ArrayList;

/**
 * Renders the lists of the stored HTML texts that Html.fromHtml leaves to a handler: each
 * list item on its own line, "• " in an unordered list and "1. ", "2. ", ... in an ordered one,
 * indented by its nesting depth.
 */
public class HtmlTagHandler implements Html.TagHandler {

    // one entry per open list: 0 for <ul>, else the number of the next <ol> item
    private ArrayList<Integer> lists = new ArrayList<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                // 1 marks an ordered list whose next item is numbered 1. 0 marks an unordered one.
                lists.add(tag.equalsIgnoreCase("ol") ? 1 : 0);
            } else if (!lists.isEmpty()) {
                // A stray closing tag with no open list is ignored instead of popping an empty
                // stack.
                lists.remove(lists.size() - 1);
            }
            startNewLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            startNewLine(output);

            if (opening) {
                // One indent per level beyond the first. An item inside ul inside ol gets "    "
                // and a bullet; an li with no open list gets neither.
                for (int i = 1; i < lists.size(); i++) {
                    output.append("    ");
                }

                int last = lists.size() - 1;
                if (last >= 0 && lists.get(last) > 0) {
                    output.append(lists.get(last) + ". ");
                    // The counter is advanced in place, so the items of one ol read "1. ", "2. ",
                    // "3. ".
                    lists.set(last, lists.get(last) + 1);
                } else {
                    output.append("\u2022 ");
                }
            }
        }
    }

    private void startNewLine(Editable output) {
        // Appends "\n" only when the text is non-empty and not already at a line start, so
        // adjacent tags never leave blank lines.
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
