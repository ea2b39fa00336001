/* Stand-in for the diagram canvas: the base of a participant, which keeps its context. */
package org.daldaren.g2d.canvas.impl;

import java.lang.reflect.Method;

import org.daldaren.g2d.canvas.ICanvasContext;

public abstract class AbstractCanvasParticipant {

	private volatile ICanvasContext context;

	/** Keeps the context and calls the SGInit methods with the nodes of their designations. */
	public void addedToContext(ICanvasContext ctx) {
		context = ctx;
		for (Method method : getClass().getMethods()) {
			SGNodeReflection.SGInit init = method.getAnnotation(SGNodeReflection.SGInit.class);
			if (init != null)
				invoke(method, ctx.getNode(init.designation()));
		}
	}

	/** Calls the SGCleanup methods and forgets the context. */
	public void removedFromContext(ICanvasContext ctx) {
		for (Method method : getClass().getMethods())
			if (method.isAnnotationPresent(SGNodeReflection.SGCleanup.class))
				invoke(method);
		context = null;
	}

	public ICanvasContext getContext() {
		return context;
	}

	public void asyncExec(Runnable task) {
		ICanvasContext ctx = context;
		if (ctx != null)
			ctx.asyncExec(task);
	}

	public void setDirty() {
		ICanvasContext ctx = context;
		if (ctx != null)
			ctx.setDirty();
	}

	private void invoke(Method method, Object... args) {
		try {
			method.invoke(this, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
