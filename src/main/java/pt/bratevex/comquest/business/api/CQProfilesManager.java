/*
 * Builds a registry of ComQuest integrators, profiles, profile filters, profile generators and
 * lists of values (LOVs) found through the DIF IoC registry, and creates it once as a lazily built
 * singleton. For each registered integrator, profile, filter and generator class, the constructor
 * generates a Javassist subclass named with a "CG" suffix and gives it a default constructor and
 * an internalGetInstance method; profiles, filters and generators also get attribute-handling
 * methods. Each generated class is then instantiated and the instance is filed in maps keyed by
 * ID. LOV instances are used as they are and sorted by scope. getInstance logs the resulting tree,
 * and the public getters return single lookups or fresh list copies.
 */
package pt.bratevex.comquest.business.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.CtNewConstructor;

import net.sf.json.util.EnumMorpher;
import net.sf.json.util.JSONUtils;

import pt.bratevex.comquest.business.api.annotations.AttributeDefinition;
import pt.bratevex.comquest.business.api.annotations.ProfileDefinition;
import pt.bratevex.comquest.business.api.exceptions.DefinitionClassNotAnnotated;
import pt.bratevex.comquest.business.api.exceptions.MustImplementCorrectInterface;
import pt.bratevex.comquest.business.api.interfaces.IIntegrator;
import pt.bratevex.comquest.business.api.interfaces.ILOV;
import pt.bratevex.comquest.business.api.interfaces.ILOVMain;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfile;
import pt.bratevex.comquest.business.api.interfaces.ILOVProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfile;
import pt.bratevex.comquest.business.api.interfaces.IProfileFilter;
import pt.bratevex.comquest.business.api.interfaces.IProfileGenerator;
import pt.bratevex.comquest.business.api.objects.LOVScope;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.utils.CodeGenUtil4Javassist;
import pt.bratevex.utils.bytecode.exceptions.CodeGenerationException;
import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.HolderRepository;
import pt.bratevex.utils.common.IBeanAttributes;
import pt.bratevex.utils.common.validation.FilterOperation;
import pt.bratevex.utils.config.ConfigurationException;
import pt.bratevex.utils.inspection.exception.ResourceNotFoundException;

public class CQProfilesManager {

	/**
	 * Guards performEngineInitializations so that the morpher is registered at most once; the
	 * method is synchronized, so the check and the set cannot interleave.
	 */
	private static boolean hasInitialized = false;	
	
	@SuppressWarnings("unchecked")
	public static synchronized void performEngineInitializations() {
		if (!hasInitialized) {
			// Adds an EnumMorpher for FilterOperation to json-lib's global morpher registry, which
			// lets json-lib morph values into FilterOperation constants during JSON conversion.
			JSONUtils.getMorpherRegistry().registerMorpher(new EnumMorpher(FilterOperation.class));
            hasInitialized=true;
		}
	}

	// Generates an internalGetInstance() method that returns a new instance of the generated class
	@SuppressWarnings("unchecked")
	private void addGetInstanceMethod(ClassHolder newCGClazz, Class returnTypeClass) throws CodeGenerationException, ResourceNotFoundException {
		StringBuffer buffer = new StringBuffer();		
		
        // For a holder named a.b.XCG and return type IProfile, the generated source is "public
        // ...IProfile internalGetInstance() { return (...IProfile) new a.b.XCG(); }". Fully
        // qualified names are used because the snippet has no imports.
        buffer.append("public " + returnTypeClass.getCanonicalName() + " internalGetInstance()\n");
        buffer.append("{\n");
        buffer.append("    return (" + returnTypeClass.getCanonicalName() + ") new "+newCGClazz.getFQName()+"();\n");
        buffer.append("}");
        
        // The "new" in the snippet calls the no-argument constructor, which every loader adds to
        // the holder before it calls this method.
        newCGClazz.addOrReplaceMethod(buffer.toString());
	}	
	
	/**
	 * Set only inside getInstance and never reset.
	 */
	private static CQProfilesManager instance;
	
	/**
	 * The first call runs the whole loading constructor and then dumpStructure. Because instance
	 * is assigned before dumpStructure runs, a ConfigurationException thrown from the dump still
	 * leaves the instance in place, and later calls return it without dumping again.
	 */
	public static synchronized CQProfilesManager getInstance() throws ConfigurationException {
		if (instance == null) {
			instance = new CQProfilesManager();
			instance.dumpStructure();
		}		
		return instance;
	}

	/**
	 * Maps an integrator ID to the profile IDs whose ProfileDefinition names that integrator, in
	 * the order addProfiles registered them.
	 */
	private Map<String, List<String>>                                integratorProfiles = new HashMap<String, List<String>>();
	/**
	 * Keyed by the ID each generated instance reports, so a later integrator with the same ID
	 * replaces the earlier one.
	 */
	private Map<String, IIntegrator>								 integrators;
	/**
	 * Holds only LOVs with MAIN scope, keyed by LOV ID.
	 */
	private Map<String, ILOVMain>                                    lovsMain = new HashMap<String, ILOVMain>();
	/**
	 * Outer key is "profileId:filterId", inner key is LOV ID; getProfileFilterLOVs builds the
	 * outer key in the same way.
	 */
	private Map<String, Map<String, ILOVProfileFilter>> 		     profileFilterLOVs;
	/**
	 * Profile ID, then filter ID, to the generated filter instance.
	 */
	private Map<String, Map<String, IProfileFilter>> 				 profileFilters;
	/**
	 * Profile ID, then generator ID, to the generated generator instance.
	 */
	private Map<String, Map<String, IProfileGenerator>> 			 profileGenerators;
	/**
	 * Profile ID, then LOV ID, to the LOV instance.
	 */
	private Map<String, Map<String, ILOVProfile>> 					 profileLOVs;
	/**
	 * Profile ID to the generated profile instance; getProfile(Class) reaches it through the
	 * class's ProfileDefinition id.
	 */
	private Map<String, IProfile<? extends IBeanAttributes>> 		 profiles;
	
	@SuppressWarnings("unchecked")
	private CQProfilesManager() {
		super();
		
		integrators = new HashMap<String, IIntegrator>();
		profiles = new HashMap<String, IProfile<? extends IBeanAttributes>>();
		profileLOVs = new HashMap<String, Map<String, ILOVProfile>>();
		profileFilters = new HashMap<String, Map<String, IProfileFilter>>();
		profileFilterLOVs = new HashMap<String, Map<String, ILOVProfileFilter>>();
		profileGenerators = new HashMap<String, Map<String, IProfileGenerator>>();
		
		DIFLogger.getLogger().info("Starting ComQuest loader...");
		
		// All code generation happens between this call and cleanUp below, because every loader
		// creates its class holders through CodeGenUtil4Javassist.
		HolderRepository.initializeInternals();
		
		addIntegrators();
		
		addProfiles();
		
		addProfileFilters();
		
		addProfileGenerators();
		
		addLOVs();
		
		// Runs after the last loader has written its classes. Loaders only read and write this
		// object's maps, so they run no code generation after this point.
		HolderRepository.cleanUp();
		
		DIFLogger.getLogger().info("ComQuest Initialized.");
	}
	
	private void addIntegrators() {
		// Iterates the registered implementation classes rather than instances, because each class
		// is extended by a generated subclass and that subclass is instantiated instead.
		for (Class<IIntegrator> integratorClass : DIFIoCRegistry.getRegistry().getImplementationsClasses(IIntegrator.class)) {
			
			try {				
				// Generate a "CG" subclass of each registered implementation and instantiate it
				@SuppressWarnings("unchecked")
				ClassHolder clazz = CodeGenUtil4Javassist.createNewClassHolder(integratorClass.getCanonicalName()+"CG");
				clazz.setSuperClass(integratorClass.getCanonicalName());
				// newInstance calls the no-argument constructor, so the generated class needs this
				// default constructor.
				clazz.getManagedClass().addConstructor(CtNewConstructor.defaultConstructor(clazz.getManagedClass()));
				addGetInstanceMethod(clazz, IIntegrator.class);
				// writeClass gives back the generated class as a loadable Class, which is
				// instantiated on the next line.
				Class<?> generatedClazz = clazz.writeClass();
				IIntegrator integratorCGInstance = (IIntegrator) generatedClazz.newInstance();		
				
				integrators.put(integratorCGInstance.getID(), integratorCGInstance);
				
			} catch (Exception e) {
				// The stack trace is printed and this integrator is skipped, so it never appears
				// in integrators.
				e.printStackTrace();
			}
			
		}
	}
	
	private void addLOVs() {
		// LOVs come from the registry as ready instances; no subclass is generated for them, so
		// dumpStructure's getSuperclass name for an LOV is the superclass of the registered class
		// itself.
		for (ILOV lov : DIFIoCRegistry.getRegistry().getImplementations(ILOV.class)) {
			try {
				// Scope chooses the target map. The instance must also implement the matching
				// interface, or MustImplementCorrectInterface is thrown and logged as a warning
				// below. An LOV whose scope matches none of the three branches is ignored without
				// a message.
				if (lov.getScope() == LOVScope.MAIN) {
					if (lov instanceof ILOVMain) {
						lovsMain.put(lov.getID(), (ILOVMain) lov);
					} else {
						throw new MustImplementCorrectInterface(lov.getClass(), ILOVMain.class, lov.getID(), lov.getDescription());
					}
				} else if (lov.getScope() == LOVScope.PROFILE) {
					if (lov instanceof ILOVProfile) {
						@SuppressWarnings("unchecked")
						ILOVProfile<?, ?> profileLOV = (ILOVProfile) lov;
						
						// Creates the per-profile map on first use, so the put below always finds
						// a map.
						Map<String, ILOVProfile> thisProfileLOVMap = profileLOVs.get(profileLOV.getProfileID());
						
						if (thisProfileLOVMap == null) {
							thisProfileLOVMap = new HashMap<String, ILOVProfile>();
							profileLOVs.put(profileLOV.getProfileID(), thisProfileLOVMap);
						}
						
						profileLOVs.get(profileLOV.getProfileID()).put(profileLOV.getID(), profileLOV);
					} else {
						throw new MustImplementCorrectInterface(lov.getClass(), ILOVProfile.class, lov.getID(), lov.getDescription());
					}
				} else if (lov.getScope() == LOVScope.PROFILE_FILTER) {
					if (lov instanceof ILOVProfileFilter) {
						@SuppressWarnings("unchecked")
						ILOVProfileFilter<?, ?, ?> profileFilterLOV = (ILOVProfileFilter) lov;
						// Both IDs come from the filter object the LOV returns, not from the LOV
						// itself.
						String profileID = profileFilterLOV.getProfileFilter().getProfileID();
						String filterID = profileFilterLOV.getProfileFilter().getID();
						
						// Key is the filter's profile ID plus the filter's ID, so profile "P1"
						// and filter "F1" give "P1:F1". The inner map is keyed by the LOV ID,
						// so a later LOV with an equal ID replaces the earlier one.
						Map<String, ILOVProfileFilter> thisProfileFilterLOVMap = profileFilterLOVs.get(profileID+":"+filterID);
						
						if (thisProfileFilterLOVMap == null) {
							thisProfileFilterLOVMap = new HashMap<String, ILOVProfileFilter>();
							profileFilterLOVs.put(profileID+":"+filterID, thisProfileFilterLOVMap);
						}
						
						profileFilterLOVs.get(profileID+":"+filterID).put(profileFilterLOV.getID(), profileFilterLOV);
					} else {
						throw new MustImplementCorrectInterface(lov.getClass(), ILOVProfileFilter.class, lov.getID(), lov.getDescription());
					}
				}				
			} catch (MustImplementCorrectInterface e) {
				// A scope and interface mismatch only produces a warning, and that LOV is skipped;
				// any other exception prints a stack trace.
				DIFLogger.getLogger().warn(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addProfileFilters() {
		for (Class<IProfileFilter> profileFilterClass : DIFIoCRegistry.getRegistry().getImplementationsClasses(IProfileFilter.class)) {
			try {
				@SuppressWarnings("unchecked")
				ClassHolder clazz = CodeGenUtil4Javassist.createNewClassHolder(profileFilterClass.getCanonicalName()+"CG");
				clazz.setSuperClass(profileFilterClass.getCanonicalName());
				clazz.getManagedClass().addConstructor(CtNewConstructor.defaultConstructor(clazz.getManagedClass()));
				// Attribute methods are generated before internalGetInstance, so both are part of
				// the class that writeClass produces.
				parseAttributes(profileFilterClass, clazz);
				addGetInstanceMethod(clazz, IProfileFilter.class);				
				
				IProfileFilter<?, ?, ?> profileFilterCGInstance = (IProfileFilter) clazz.writeClass().newInstance();
				
				// Filters are grouped by the profile ID that the filter instance reports; within a
				// profile, a later filter with the same ID replaces the earlier one.
				Map<String, IProfileFilter> thisProfileFilterMap = profileFilters.get(profileFilterCGInstance.getProfileID());
				
				if (thisProfileFilterMap == null) {
					thisProfileFilterMap = new HashMap<String, IProfileFilter>();
					profileFilters.put(profileFilterCGInstance.getProfileID(), thisProfileFilterMap);
				}
				
				profileFilters.get(profileFilterCGInstance.getProfileID()).put(profileFilterCGInstance.getID(), profileFilterCGInstance);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addProfileGenerators() {
		for (Class<IProfileGenerator> profileGeneratorClass : DIFIoCRegistry.getRegistry().getImplementationsClasses(IProfileGenerator.class)) {			
			try {
				@SuppressWarnings("unchecked")
				ClassHolder clazz = CodeGenUtil4Javassist.createNewClassHolder(profileGeneratorClass.getCanonicalName()+"CG");
				clazz.setSuperClass(profileGeneratorClass.getCanonicalName());
				clazz.getManagedClass().addConstructor(CtNewConstructor.defaultConstructor(clazz.getManagedClass()));
				// Same steps as addProfileFilters: subclass, default constructor, attribute
				// methods, internalGetInstance, then instantiation.
				parseAttributes(profileGeneratorClass, clazz);
				addGetInstanceMethod(clazz, IProfileGenerator.class);				
				
				IProfileGenerator<?, ?, ?> profileGeneratorCGInstance = (IProfileGenerator) clazz.writeClass().newInstance();
				
				// Grouped by the generator's profile ID; within a profile, a later generator with
				// the same ID replaces the earlier one.
				Map<String, IProfileGenerator> thisProfileGeneratorMap = profileGenerators.get(profileGeneratorCGInstance.getProfileID());
				
				if (thisProfileGeneratorMap == null) {
					thisProfileGeneratorMap = new HashMap<String, IProfileGenerator>();
					profileGenerators.put(profileGeneratorCGInstance.getProfileID(), thisProfileGeneratorMap);
				}
				
				profileGenerators.get(profileGeneratorCGInstance.getProfileID()).put(profileGeneratorCGInstance.getID(), profileGeneratorCGInstance);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void addProfiles() {
		for (@SuppressWarnings("rawtypes") Class<IProfile> profileClass : DIFIoCRegistry.getRegistry().getImplementationsClasses(IProfile.class)) {
			
			try {				
				@SuppressWarnings("unchecked")
				ClassHolder clazz = CodeGenUtil4Javassist.createNewClassHolder(profileClass.getCanonicalName()+"CG");
				clazz.setSuperClass(profileClass.getCanonicalName());
				clazz.getManagedClass().addConstructor(CtNewConstructor.defaultConstructor(clazz.getManagedClass()));				
				// parseAttributes sees an IProfile class here, so its generated
				// getCGAttributeDefinitions returns a List rather than a Map.
				parseAttributes(profileClass, clazz);
				addGetInstanceMethod(clazz, IProfile.class);
				Class<?> generatedClazz = clazz.writeClass();
				IProfile<? extends IBeanAttributes> profileCGInstance = (IProfile) generatedClazz.newInstance();				
				// The annotation lives on the original class, i.e. the superclass of the generated one
				ProfileDefinition profileDefinition = profileCGInstance.getClass().getSuperclass().getAnnotation(ProfileDefinition.class);
				
				// The profile is stored under its own ID before being linked to its integrator
				// below.
				profiles.put(profileCGInstance.getID(), profileCGInstance);
				
				// The integrator ID comes from the ProfileDefinition read above, and the profile
				// list for that integrator is created on first use.
				if (integratorProfiles.get(profileDefinition.integratorId()) == null) {
					integratorProfiles.put(profileDefinition.integratorId(), new ArrayList<String>());
				}
				integratorProfiles.get(profileDefinition.integratorId()).add(profileCGInstance.getID());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
	}
	
	@SuppressWarnings("rawtypes")
	private void dumpStructure() throws ConfigurationException {
		// The whole tree is built only when info logging is on, so nothing is built otherwise.
		if (DIFLogger.getLogger().isInfoEnabled()) {
			StringBuffer buffer = new StringBuffer();			
			for (IIntegrator integrator : integrators.values()) {
				
				try {
					// The registered class is the superclass of the generated CG class, so the log
					// shows the registered class's simple name.
					String originalIntegratorClassName = integrator.getClass().getSuperclass().getSimpleName();
					
					buffer.append("\n  Integrator: "+integrator.getID()+" ("+originalIntegratorClassName+")\n");
					// The tree follows what each integrator and profile report through
					// getProfiles, getFilters, getGenerators and getLOVs, not this class's own
					// maps.
					for (IProfile<?> profile : integrator.getProfiles().values()) {
						String originalProfileClassName = profile.getClass().getSuperclass().getSimpleName();
						buffer.append("    - "+profile.getID()+" ("+originalProfileClassName+")\n");
						
						for (IProfileFilter<?, ?, ?> filter : profile.getFilters().values()) {
							String originalFilterClassName = filter.getClass().getSuperclass().getSimpleName();
							buffer.append("        - Filter: "+filter.getID()+" ("+originalFilterClassName+")\n");
							for (ILOV lov : filter.getLOVs().values()) {
								String originalLOVClassName = lov.getClass().getSuperclass().getSimpleName();
								buffer.append("            - LOV: "+lov.getID()+" ("+originalLOVClassName+")\n");
							}
						}
						
						for (IProfileGenerator<?, ?, ?> generator : profile.getGenerators().values()) {
							String originalGeneratorClassName = generator.getClass().getSuperclass().getSimpleName();
							buffer.append("        - Generator: "+generator.getID()+" ("+originalGeneratorClassName+")\n");
						}
						
						for (ILOV lov : profile.getLOVs().values()) {
							String originalLOVClassName = lov.getClass().getSuperclass().getSimpleName();
							buffer.append("        - LOV: "+lov.getID()+" ("+originalLOVClassName+")\n");
						}
					}
				} catch (DefinitionClassNotAnnotated e) {
					// A profile class without its annotation leaves a note in the output and stops
					// the listing for that integrator only; the loop continues with the next
					// integrator.
					buffer.append("    - exception: "+e.getMessage()+"\n");
					e.printStackTrace();
				}

			}
			
			DIFLogger.getLogger().info("ComQuest entities found:"+
									  "\n\nProfiles:"+
									  "\n-----------------------------------------\n"+buffer.toString()+"\n-----------------------------------------\n");
		}
	}
	
	@SuppressWarnings("unchecked")
	public <IntegratorClass extends IIntegrator> IntegratorClass getIntegrator(String integratorId) {
		// The cast is unchecked: if the caller expects the wrong integrator type, the failure
		// shows up where the result is assigned, not here.
		return (IntegratorClass) integrators.get(integratorId);
	}	
	
	public List<IProfile<? extends IBeanAttributes>> getIntegratorProfiles(String integratorId) {
		ArrayList<IProfile<? extends IBeanAttributes>> integratorProfilesList = new ArrayList<IProfile<? extends IBeanAttributes>>();
		// An integrator ID with no registered profiles has no list here, so an empty list is
		// returned.
		if (integratorProfiles.get(integratorId) == null)
			return integratorProfilesList;
		for (String profileId : integratorProfiles.get(integratorId)) {
			// Each ID is looked up in profiles, and the list keeps the order in which addProfiles
			// registered them.
			integratorProfilesList.add(profiles.get(profileId));
		}
		
		return integratorProfilesList;
	}
	
	public List<IIntegrator> getIntegrators() {
		// Returns a copy, so callers cannot change the registry through it.
		return new ArrayList<IIntegrator>(integrators.values());
	}
	
	public ILOVMain getLOV(String lovId) {
		// Returns null for an unknown ID or for an LOV that was not in MAIN scope.
		return lovsMain.get(lovId);
	}
	
	public <ProfileClass extends IProfile<? extends IBeanAttributes>> ProfileClass getProfile(Class<? extends IProfile<? extends IBeanAttributes>> profileClass) {
		// The class must carry ProfileDefinition; otherwise getAnnotation returns null and this
		// line throws NullPointerException.
		String id = profileClass.getAnnotation(ProfileDefinition.class).id();
		
		return (ProfileClass) this.profiles.get(id);
	}
	
	@SuppressWarnings("unchecked")
	public <ProfileClass extends IProfile<? extends IBeanAttributes>> ProfileClass getProfile(String profileId) {
		return (ProfileClass) this.profiles.get(profileId);
	}	
	
	public List<ILOVProfileFilter> getProfileFilterLOVs(String profileId, String filterId) {
		// Profile "P1" and filter "F1" give the key "P1:F1", matching the key that addLOVs stores.
		Map<String, ILOVProfileFilter> filtersMap = profileFilterLOVs.get(profileId+":"+filterId);
		
		if (filtersMap == null) 
			return new ArrayList<ILOVProfileFilter>();
		
		return new ArrayList<ILOVProfileFilter>(filtersMap.values());
	}	
	
	public List<IProfileFilter> getProfileFilters(Class<? extends IProfile<? extends IBeanAttributes>> profileClass) {
		
		// Looks up by the id in the class's ProfileDefinition, so the class must be annotated,
		// just as in getProfile(Class).
		Map<String, IProfileFilter> filtersMap = profileFilters.get(profileClass.getAnnotation(ProfileDefinition.class).id());
		
		if (filtersMap == null) 
			return new ArrayList<IProfileFilter>();
		
		return new ArrayList<IProfileFilter>(filtersMap.values());
	}
	
	public List<IProfileFilter> getProfileFilters(String profileId) {
		
		Map<String, IProfileFilter> filtersMap = profileFilters.get(profileId);
		
		if (filtersMap == null) 
			return new ArrayList<IProfileFilter>();
		
		return new ArrayList<IProfileFilter>(filtersMap.values());
	}
	
	@SuppressWarnings("rawtypes")
	public List<IProfileGenerator> getProfileGenerators(Class<? extends IProfile<? extends IBeanAttributes>> profileClass) {
		
		// Unknown profile IDs give an empty list; known ones give a copy of that profile's
		// generators.
		Map<String, IProfileGenerator> generatorsMap = profileGenerators.get(profileClass.getAnnotation(ProfileDefinition.class).id());
		
		if (generatorsMap == null) 
			return new ArrayList<IProfileGenerator>();
		
		return new ArrayList<IProfileGenerator>(generatorsMap.values());
	}	
	
	@SuppressWarnings("rawtypes")
	public List<IProfileGenerator> getProfileGenerators(String profileId) {
		
		// Same lookup as the Class overload, but by profile ID directly.
		Map<String, IProfileGenerator> generatorsMap = profileGenerators.get(profileId);
		
		if (generatorsMap == null) 
			return new ArrayList<IProfileGenerator>();
		
		return new ArrayList<IProfileGenerator>(generatorsMap.values());
	}	
	
	public List<ILOVProfile> getProfileLOVs(Class<? extends IProfile<? extends IBeanAttributes>> profileClass) {
		// Precondition as in getProfile(Class): the class must carry ProfileDefinition.
		Map<String, ILOVProfile> lovsMap = profileLOVs.get(profileClass.getAnnotation(ProfileDefinition.class).id());
		
		if (lovsMap == null) 
			return new ArrayList<ILOVProfile>();
		
		return new ArrayList<ILOVProfile>(lovsMap.values());
	}
	
	public List<ILOVProfile> getProfileLOVs(String profileId) {
		// Returns an empty list when no profile-scoped LOV named this profile.
		Map<String, ILOVProfile> lovsMap = profileLOVs.get(profileId);
		
		if (lovsMap == null) 
			return new ArrayList<ILOVProfile>();
		
		return new ArrayList<ILOVProfile>(lovsMap.values());
	}	
	
	public List<IProfile<? extends IBeanAttributes>> getProfiles() {
		// A copy of all generated profile instances, in HashMap order.
		return new ArrayList<IProfile<? extends IBeanAttributes>>(profiles.values());
	}
	
	// Generates getCGAttributeDefinitions() and setBusinessObject() for every public field annotated with @AttributeDefinition
	@SuppressWarnings("unchecked")
	private void parseAttributes(Class<?> clazz, ClassHolder newCGClazz) throws CodeGenerationException, ResourceNotFoundException {
		StringBuffer getCGAttributeDefinitions = new StringBuffer();		
		
        // Generated source uses raw types and fully qualified names, because the Javassist
        // compiler accepts no generics and the snippet has no imports.
        // Profiles declare a List of definitions, filters and generators a Map keyed by id.
        boolean asList = IProfile.class.isAssignableFrom(clazz);
        getCGAttributeDefinitions.append("protected "+ (asList ? List.class : Map.class).getCanonicalName() +" getCGAttributeDefinitions()\n");
        getCGAttributeDefinitions.append("{\n");       
        // The generated code builds a map keyed by field name whether a Map or a List is finally
        // returned.
        getCGAttributeDefinitions.append("    "+ Map.class.getCanonicalName() +" defs = new "+ HashMap.class.getCanonicalName() +"();\n");        
        
        StringBuffer setBusinessObject = new StringBuffer();
                
        setBusinessObject.append("public void setBusinessObject("+ IBeanAttributes.class.getCanonicalName() +" businessObject)\n");
        setBusinessObject.append("{\n");
        // The generated method first calls the superclass version, then copies each annotated
        // field from the business object.
        setBusinessObject.append("    super.setBusinessObject(businessObject);\n");
        
        // getFields returns public fields only, inherited ones included, so annotated non-public
        // fields get no generated code.
        for (Field attr : clazz.getFields()) {
        	AttributeDefinition def = attr.getAnnotation(AttributeDefinition.class);
        	if (def != null) {
        		// For a field "name" with description "Name", this emits defs.put("name",
        		// getAttributeDefinitionObject("name","Name")). getAttributeDefinitionObject is
        		// called without qualification, so it must be found through the generated class's
        		// superclass chain.
        		getCGAttributeDefinitions.append("    defs.put(\""+attr.getName()+"\", getAttributeDefinitionObject(\""+attr.getName()+"\",\""+def.description()+"\"));");
        		
        		// Each annotated field is assigned from the business object's attribute of the
        		// same name and then stored in params under that name; params must also be found
        		// through the superclass chain.
        		setBusinessObject.append("    "+attr.getName()+" = businessObject.getAttribute(\""+attr.getName()+"\");\n");
        		setBusinessObject.append("    params.put(\""+attr.getName()+"\", "+attr.getName()+");\n");
        	}
        }
        
        // For a profile this returns new ArrayList(defs.values()), so the List order follows the
        // HashMap; for filters and generators it returns the map itself.
        getCGAttributeDefinitions.append("    return "+ (asList ? "new "+ ArrayList.class.getCanonicalName() +"(defs.values())" : "defs") +";\n");
        getCGAttributeDefinitions.append("}");
        
        setBusinessObject.append("}\n");
        
        // getCGAttributeDefinitions is always added, even when no field is annotated, in which
        // case the generated method returns an empty collection.
        newCGClazz.addOrReplaceMethod(getCGAttributeDefinitions.toString());
        
        // Only a class that takes a business object has a setBusinessObject to extend.
        try {
        	// getMethod finds only public methods, inherited ones included; if none takes
        	// IBeanAttributes, the exception skips adding setBusinessObject.
        	clazz.getMethod("setBusinessObject", IBeanAttributes.class);
        	newCGClazz.addOrReplaceMethod(setBusinessObject.toString());
        } catch (NoSuchMethodException e) {
        }
	}

}
