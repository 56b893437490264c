/*
 * Stand-in for sora-editor's LayoutStateChangeEvent, which is newer than the newest sora-editor
 * served (0.23.5). That version never sends it; EditorActivity then falls back to editor.post(...).
 */
package io.github.rosemoe.sora.event;

import io.github.rosemoe.sora.widget.CodeEditor;

public class LayoutStateChangeEvent extends Event {
    private final boolean layoutBusy;

    public LayoutStateChangeEvent(CodeEditor editor, boolean layoutBusy) {
        super(editor);
        this.layoutBusy = layoutBusy;
    }

    public boolean isLayoutBusy() { return layoutBusy; }
}
