/*
 * Shows a read-only notice on a diagram canvas, driven by a database query that returns the reason
 * as a string. When added to a canvas it subscribes a listener to that query; each result is
 * cached, published as the scene graph global property "readOnlyReason", reported to the optional
 * callback, and then applied to a text node on the canvas thread. The text node is created in
 * initSG and removed in cleanupSG. Removal from the canvas marks the participant disposed, which
 * ends the subscription and clears the global property.
 */
package org.daldaren.diagram.participant;

import java.awt.Color;
import java.awt.Font;
import java.awt.geom.AffineTransform;

import org.daldaren.db.RequestProcessor;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.Listener;
import org.daldaren.db.request.Read;
import org.daldaren.diagram.elements.TextNode;
import org.daldaren.g2d.canvas.ICanvasContext;
import org.daldaren.g2d.canvas.SGDesignation;
import org.daldaren.g2d.canvas.impl.AbstractCanvasParticipant;
import org.daldaren.g2d.canvas.impl.SGNodeReflection;
import org.daldaren.g2d.utils.Alignment;
import org.daldaren.scenegraph.g2d.G2DParentNode;
import org.daldaren.scenegraph.utils.DPIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code CanvasParticipant} that queries a reason why the associated diagram
 * is read-only, caches the result and uses the cached result to notify the
 * user.
 */
public class ReadOnlyDiagramParticipant extends AbstractCanvasParticipant {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReadOnlyDiagramParticipant.class);

    private final RequestProcessor processor;
    private final Read<String> reasonRequest;
    private final Runnable onChange;
    /**
     * Volatile because the listener callback writes it, while updateNotice reads it later inside
     * asyncExec or from initSG.
     */
    private volatile String reason;
    /**
     * Returned by the listener's isDisposed, so once this is true the subscription reports itself
     * finished.
     */
    private volatile boolean disposed;

    private TextNode noticeNode;

    public ReadOnlyDiagramParticipant(RequestProcessor processor, Read<String> reasonRequest) {
        this(processor, reasonRequest, null);
    }

    public ReadOnlyDiagramParticipant(RequestProcessor processor, Read<String> reasonRequest, Runnable onChange) {
        this.processor = processor;
        this.reasonRequest = reasonRequest;
        this.onChange = onChange;
    }

    @Override
    public void addedToContext(ICanvasContext ctx) {
        super.addedToContext(ctx);
        try {
            // The listener keeps receiving new results for as long as isDisposed returns false,
            // not only the first one.
            processor.syncRequest(reasonRequest, new Listener<String>() {

                @Override
                public void execute(String result) {
                    setReadOnlyReason(result);
                }

                @Override
                public void exception(Throwable t) {
                    LOGGER.error("Could not determine whether the diagram is read-only", t);
                }

                @Override
                public boolean isDisposed() {
                    return disposed;
                }

            });
        } catch (DatabaseException e) {
            LOGGER.error("Could not determine whether the diagram is read-only", e);
        }
    }

    @Override
    public void removedFromContext(ICanvasContext ctx) {
        disposed = true;
        // Clears the published reason so the scene graph keeps no stale value after this
        // participant leaves.
        ctx.getSceneGraph().setGlobalProperty("readOnlyReason", null);
        super.removedFromContext(ctx);
    }

    private void setReadOnlyReason(String reason) {
        this.reason = reason;
        ICanvasContext ctx = getContext();
        // With no context yet or any more, only the cached value is kept; initSG reads it later
        // through updateNotice.
        if (ctx == null) {
            return;
        }
        ctx.getSceneGraph().setGlobalProperty("readOnlyReason", reason);
        if (onChange != null) {
            onChange.run();
        }
        // The node update is deferred with asyncExec, and setDirty then requests a repaint of the
        // canvas.
        asyncExec(() -> {
            updateNotice();
            setDirty();
        });
    }

    @SGNodeReflection.SGInit(designation = SGDesignation.CONTROL)
    public void initSG(G2DParentNode parent) {
        this.noticeNode = parent.addNode("read-only-notice", TextNode.class);
        // A very large z-index so the notice is drawn above the other nodes under the same parent.
        this.noticeNode.setZIndex(0x1fffffff);
        this.noticeNode.setHorizontalAlignment((byte) Alignment.LEADING.ordinal());
        this.noticeNode.setVerticalAlignment((byte) Alignment.LEADING.ordinal());
        this.noticeNode.setFont(new Font("Tahoma", Font.PLAIN, DPIUtil.upscale(14)));
        this.noticeNode.setPadding(10.0, 10.0);
        this.noticeNode.setBackgroundColor(new Color(255, 244, 204));
        this.noticeNode.setBorderColor(new Color(204, 153, 0));
        this.noticeNode.setBorderWidth(1.0f);
        this.noticeNode.setEditable(false);
        // Places the notice box 5 units right of and 5 units below the parent's origin.
        this.noticeNode.setTransform(AffineTransform.getTranslateInstance(5.0, 5.0));
        // Applies any reason that was cached before this node existed.
        this.updateNotice();
    }

    @SGNodeReflection.SGCleanup
    public void cleanupSG() {
        if (noticeNode != null) {
            noticeNode.remove();
            noticeNode = null;
        }
    }

    private void updateNotice() {
        if (noticeNode == null) {
            return;
        }
        String text = reason;
        noticeNode.setText(text != null ? text : "");
        // A null reason gives empty text and no text color, so no notice text appears.
        noticeNode.setColor(text != null ? Color.BLACK : null);
    }

}
