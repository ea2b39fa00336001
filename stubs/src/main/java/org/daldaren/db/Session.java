/*
 * Stand-in for the platform's graph database: an in-memory graph of statements between
 * resources, literal values included. Writes take effect at once; commit records a change set
 * with the caller's metadata and performs each listened request again.
 */
package org.daldaren.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.daldaren.databoard.Bindings;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.procedure.Listener;
import org.daldaren.db.request.Read;
import org.daldaren.db.service.ManagementSupport;
import org.daldaren.layer0.Layer0;

public class Session implements ReadGraph, RequestProcessor, ManagementSupport {

	private final Map<Resource, Map<Resource, Set<Resource>>> statements = new HashMap<>();
	private final Map<Resource, Object> values = new HashMap<>();
	private final Map<String, Resource> builtins = new HashMap<>();
	private final Map<Class<?>, Function<Resource, ?>> adapters = new HashMap<>();
	private final List<ChangeSetIdentifier> changeSets = new ArrayList<>();
	private final List<Subscription<?>> subscriptions = new CopyOnWriteArrayList<>();
	private long nextId = 1;

	public Resource newResource() {
		return new Resource(nextId++);
	}

	/** The resource of an id that this session gave out, as change set metadata names it. */
	public Resource getResource(long id) {
		if (id <= 0 || id >= nextId)
			throw new IllegalArgumentException("No resource " + id);
		return new Resource(id);
	}

	/** The resource of an ontology's name, made on first use. */
	public Resource getBuiltin(String name) {
		return builtins.computeIfAbsent(name, n -> newResource());
	}

	public void claim(Resource subject, Resource predicate, Resource object) {
		statements.computeIfAbsent(subject, s -> new LinkedHashMap<>())
				.computeIfAbsent(predicate, p -> new LinkedHashSet<>()).add(object);
	}

	public void deny(Resource subject, Resource predicate, Resource object) {
		statements.getOrDefault(subject, Collections.emptyMap())
				.getOrDefault(predicate, Collections.emptySet()).remove(object);
	}

	/** Replaces the objects of the predicate with one literal holding the value. */
	public void claimValue(Resource subject, Resource predicate, Object value) {
		for (Resource old : getObjects(subject, predicate))
			deny(subject, predicate, old);
		Resource literal = newResource();
		values.put(literal, value);
		claim(subject, predicate, literal);
	}

	/** The subjects that have the statement (subject, predicate, object). */
	public Collection<Resource> getSubjects(Resource predicate, Resource object) {
		List<Resource> result = new ArrayList<>();
		statements.forEach((s, objects) -> {
			if (objects.getOrDefault(predicate, Collections.emptySet()).contains(object))
				result.add(s);
		});
		return result;
	}

	public <T> void registerAdapter(Class<T> clazz, Function<Resource, ? extends T> adapter) {
		adapters.put(clazz, adapter);
	}

	/** Records a change set, its id one above the head, and returns that id. */
	public long commit(Map<String, byte[]> metadata) {
		long id = getHeadRevisionId() + 1;
		changeSets.add(new ChangeSetIdentifier(id, metadata));
		for (Subscription<?> subscription : subscriptions)
			if (!subscription.refresh())
				subscriptions.remove(subscription);
		return id;
	}

	@Override
	public Collection<Resource> getObjects(Resource subject, Resource predicate) {
		return new ArrayList<>(statements.getOrDefault(subject, Collections.emptyMap())
				.getOrDefault(predicate, Collections.emptySet()));
	}

	@Override
	public Resource getPossibleObject(Resource subject, Resource predicate) {
		Collection<Resource> objects = getObjects(subject, predicate);
		return objects.isEmpty() ? null : objects.iterator().next();
	}

	@Override
	public Resource getSingleObject(Resource subject, Resource predicate) throws DatabaseException {
		Collection<Resource> objects = getObjects(subject, predicate);
		if (objects.size() != 1)
			throw new DatabaseException(subject + " has " + objects.size() + " objects for " + predicate);
		return objects.iterator().next();
	}

	@Override
	public boolean hasStatement(Resource subject, Resource predicate) {
		return !getObjects(subject, predicate).isEmpty();
	}

	@Override
	public <T> T getPossibleRelatedValue(Resource subject, Resource predicate, Class<T> binding) {
		Resource literal = getPossibleObject(subject, predicate);
		return literal == null ? null : binding.cast(values.get(literal));
	}

	@Override
	public String getPossibleURI(Resource resource) {
		Layer0 L0 = Layer0.getInstance(this);
		String name = getPossibleRelatedValue(resource, L0.HasName, Bindings.STRING);
		Resource parent = getPossibleObject(resource, L0.PartOf);
		String parentURI = parent == null ? "http:/" : getPossibleURI(parent);
		return name == null || parentURI == null ? null : parentURI + "/" + name;
	}

	@Override
	public <T> T adapt(Resource resource, Class<T> clazz) throws DatabaseException {
		Function<Resource, ?> adapter = adapters.get(clazz);
		if (adapter == null)
			throw new DatabaseException("No adapter to " + clazz.getName() + " for " + resource);
		return clazz.cast(adapter.apply(resource));
	}

	@Override
	public <T> T getService(Class<T> clazz) {
		return clazz.cast(this);
	}

	@Override
	public Session getSession() {
		return this;
	}

	@Override
	public <T> T sync(Read<T> request) throws DatabaseException {
		return request.perform(this);
	}

	@Override
	public <T> void syncRequest(Read<T> request, Listener<T> listener) throws DatabaseException {
		Subscription<T> subscription = new Subscription<>(request, listener, request.perform(this));
		listener.execute(subscription.result);
		subscriptions.add(subscription);
	}

	@Override
	public Collection<ChangeSetIdentifier> getChangeSetIdentifiers(long from, long to) {
		List<ChangeSetIdentifier> result = new ArrayList<>();
		for (ChangeSetIdentifier changeSet : changeSets)
			if (changeSet.getId() >= from && changeSet.getId() <= to)
				result.add(changeSet);
		return result;
	}

	@Override
	public long getHeadRevisionId() {
		return changeSets.size();
	}

	private class Subscription<T> {

		final Read<T> request;
		final Listener<T> listener;
		T result;

		Subscription(Read<T> request, Listener<T> listener, T result) {
			this.request = request;
			this.listener = listener;
			this.result = result;
		}

		/** Performs the request again and tells a changed result; false once disposed. */
		boolean refresh() {
			if (listener.isDisposed())
				return false;
			try {
				T newResult = request.perform(Session.this);
				if (!Objects.equals(newResult, result)) {
					result = newResult;
					listener.execute(newResult);
				}
			} catch (DatabaseException | RuntimeException e) {
				listener.exception(e);
			}
			return true;
		}
	}
}
