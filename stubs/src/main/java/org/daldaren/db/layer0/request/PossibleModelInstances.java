/* Stand-in for the platform's graph database: the instances of a type within a model. */
package org.daldaren.db.layer0.request;

import java.util.Map;
import java.util.TreeMap;

import org.daldaren.db.ReadGraph;
import org.daldaren.db.Resource;
import org.daldaren.db.exception.DatabaseException;
import org.daldaren.db.request.Read;
import org.daldaren.layer0.Layer0;

/**
 * The instances of the type, keyed by URI, within the model that holds the first resource: the
 * top of its PartOf chain.
 */
public class PossibleModelInstances implements Read<Map<String, Resource>> {

	private final Resource resource;
	private final Resource type;

	public PossibleModelInstances(Resource resource, Resource type) {
		this.resource = resource;
		this.type = type;
	}

	@Override
	public Map<String, Resource> perform(ReadGraph g) throws DatabaseException {
		Layer0 L0 = Layer0.getInstance(g);
		Resource model = model(g, resource, L0);
		Map<String, Resource> result = new TreeMap<>();
		for (Resource instance : g.getSession().getSubjects(L0.InstanceOf, type)) {
			if (model.equals(model(g, instance, L0))) {
				String uri = g.getPossibleURI(instance);
				result.put(uri != null ? uri : instance.toString(), instance);
			}
		}
		return result;
	}

	private static Resource model(ReadGraph g, Resource r, Layer0 L0) throws DatabaseException {
		Resource parent = g.getPossibleObject(r, L0.PartOf);
		return parent == null ? r : model(g, parent, L0);
	}
}
