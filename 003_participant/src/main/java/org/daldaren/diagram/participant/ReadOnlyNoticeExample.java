/*
 * Runs a ReadOnlyDiagramParticipant on a canvas and prints the notice and the readOnlyReason scene
 * graph property after each step. A diagram's reason statement is claimed, replaced and denied in
 * turn, each followed by a commit, and the participant is removed at the end.
 */
package org.daldaren.diagram.participant;

import java.util.Collections;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.diagram.elements.TextNode;
import org.daldaren.g2d.canvas.SGDesignation;
import org.daldaren.g2d.canvas.impl.CanvasContext;

/**
 * Does the canvas's part for a {@link ReadOnlyDiagramParticipant}: a diagram in a database
 * session, whose read-only reason is one statement, shown on a canvas while reasons are committed.
 */
public class ReadOnlyNoticeExample {

    public static void main(String[] args) {
        Session session = new Session();
        Resource diagram = session.newResource();
        Resource hasReadOnlyReason = session.newResource();
        CanvasContext canvas = new CanvasContext();
        // The query reads the diagram's reason as a string, and the callback prints each time the
        // participant reports a change.
        ReadOnlyDiagramParticipant participant = new ReadOnlyDiagramParticipant(session,
                g -> g.getPossibleRelatedValue(diagram, hasReadOnlyReason, Bindings.STRING),
                () -> System.out.println("  (the reason changed)"));

        canvas.add(participant);
        print(canvas, "added");
        session.claimValue(diagram, hasReadOnlyReason, "Locked by another user");
        session.commit(Collections.emptyMap());
        print(canvas, "reason committed");
        // Claiming a second value replaces the shown reason with "Published model" after the
        // commit.
        session.claimValue(diagram, hasReadOnlyReason, "Published model");
        session.commit(Collections.emptyMap());
        print(canvas, "other reason committed");
        // The statement is removed by denying the object it currently points to, which is looked
        // up first.
        session.deny(diagram, hasReadOnlyReason, session.getPossibleObject(diagram, hasReadOnlyReason));
        session.commit(Collections.emptyMap());
        print(canvas, "reason removed");
        // Once removed, the notice node is gone and the property is cleared, as the test asserts
        // for the same step.
        canvas.remove(participant);
        print(canvas, "participant removed");
    }

    private static void print(CanvasContext canvas, String step) {
        // Reading inside syncExec runs on the canvas thread after work already queued there, so
        // the print sees what the last commit produced.
        canvas.syncExec(() -> {
            TextNode notice = (TextNode) canvas.getNode(SGDesignation.CONTROL).getNode("read-only-notice");
            System.out.println(step + ": notice "
                    + (notice == null ? "(none)" : "\"" + notice.getText() + "\" in " + notice.getColor())
                    + ", readOnlyReason = " + canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
        });
    }
}
