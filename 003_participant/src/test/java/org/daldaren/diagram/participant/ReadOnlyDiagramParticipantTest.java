/*
 * Tests ReadOnlyDiagramParticipant against a real session and canvas: committing a reason must
 * show it as a black notice and as the readOnlyReason global property, removing it must blank
 * both, and removing the participant must drop the notice and stop further updates. A query that
 * throws must leave an empty notice.
 */
package org.daldaren.diagram.participant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.Resource;
import org.daldaren.db.Session;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.diagram.elements.TextNode;
import org.daldaren.g2d.canvas.SGDesignation;
import org.daldaren.g2d.canvas.impl.CanvasContext;
import org.junit.Test;

public class ReadOnlyDiagramParticipantTest {

    private final Session session = new Session();
    private final Resource diagram = session.newResource();
    private final Resource reason = session.newResource();
    private final CanvasContext canvas = new CanvasContext();

    /**
     * A null value denies the current reason statement instead of claiming one, so one helper
     * covers setting and removing.
     */
    private void commitReason(String value) {
        if (value == null)
            session.deny(diagram, reason, session.getPossibleObject(diagram, reason));
        else
            session.claimValue(diagram, reason, value);
        session.commit(Collections.emptyMap());
        // The empty syncExec waits until the canvas thread has run what the commit queued, so the
        // assertions that follow see the update.
        canvas.syncExec(() -> { });
    }

    private TextNode notice() {
        return (TextNode) canvas.getNode(SGDesignation.CONTROL).getNode("read-only-notice");
    }

    @Test
    public void showsEachReasonUntilRemoved() {
        AtomicInteger changes = new AtomicInteger();
        ReadOnlyDiagramParticipant participant = new ReadOnlyDiagramParticipant(session,
                g -> g.getPossibleRelatedValue(diagram, reason, Bindings.STRING), changes::incrementAndGet);
        canvas.add(participant);
        commitReason("Locked");
        assertEquals("Locked", notice().getText());
        assertEquals(Color.BLACK, notice().getColor());
        assertEquals("Locked", canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
        // A changed notice marks the canvas dirty so it gets repainted.
        assertTrue(canvas.isDirty());
        commitReason(null);
        assertEquals("", notice().getText());
        assertNull(notice().getColor());
        assertNull(canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
        // Three callbacks are expected from adding the participant and the two commits.
        assertEquals(3, changes.get());

        commitReason("Again");
        canvas.remove(participant);
        assertNull(notice());
        assertNull(canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
        commitReason("After removal");
        // The count goes from three to four: committing "Again" adds one, and the commit after
        // removal adds none, since the participant no longer listens.
        assertEquals(4, changes.get());
        assertNull(canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
    }

    @Test
    public void aFailingQueryLeavesTheNoticeEmpty() {
        // The two-argument constructor is used here, so no change callback is given.
        canvas.add(new ReadOnlyDiagramParticipant(session, g -> {
            throw new DatabaseException("no diagram");
        }));
        canvas.syncExec(() -> { });
        assertEquals("", notice().getText());
        assertNull(notice().getColor());
        assertNull(canvas.getSceneGraph().getGlobalProperty("readOnlyReason"));
    }
}
