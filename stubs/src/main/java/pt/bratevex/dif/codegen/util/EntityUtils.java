/* Stand-in for the DIF framework, written from the ComQuest callers: reads the DEM identity (type, ID) of a class. */
package pt.bratevex.dif.codegen.util;

import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.annotations.entities.ApplicationDefinition;
import pt.bratevex.dif.dem.annotations.entities.ProviderDefinition;
import pt.bratevex.dif.dem.annotations.entities.ServiceDefinition;
import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.HolderRepository;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class EntityUtils {

	public static String getEntityID(ClassHolder holder) throws ResourceNotFoundException {
		Class<?> c = load(holder);
		String id = null;
		if (c.isAnnotationPresent(StageDefinition.class))
			id = c.getAnnotation(StageDefinition.class).id();
		else if (c.isAnnotationPresent(ServiceDefinition.class))
			id = c.getAnnotation(ServiceDefinition.class).id();
		else if (c.isAnnotationPresent(ApplicationDefinition.class))
			return c.getAnnotation(ApplicationDefinition.class).id();
		else if (c.isAnnotationPresent(ProviderDefinition.class))
			return c.getAnnotation(ProviderDefinition.class).id();
		else
			throw new ResourceNotFoundException(c.getName() + " is not a DEM entity");
		return id.isEmpty() ? c.getSimpleName() : id;
	}

	public static Entity getEntityType(ClassHolder holder) throws ResourceNotFoundException {
		Class<?> c = load(holder);
		if (c.isAnnotationPresent(StageDefinition.class))
			return Entity.STAGE;
		if (c.isAnnotationPresent(ServiceDefinition.class))
			return Entity.SERVICE;
		if (c.isAnnotationPresent(ApplicationDefinition.class))
			return Entity.APPLICATION;
		if (c.isAnnotationPresent(ProviderDefinition.class))
			return Entity.PROVIDER;
		throw new ResourceNotFoundException(c.getName() + " is not a DEM entity");
	}

	private static Class<?> load(ClassHolder holder) throws ResourceNotFoundException {
		try {
			return Class.forName(holder.getFQName(), false, HolderRepository.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new ResourceNotFoundException("Class not found: " + holder.getFQName());
		}
	}
}
