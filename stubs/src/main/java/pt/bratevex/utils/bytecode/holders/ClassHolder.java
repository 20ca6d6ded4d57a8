/* Stand-in for the DIF framework, written from the ComQuest callers: a class being generated or read, over a Javassist CtClass. */
package pt.bratevex.utils.bytecode.holders;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import pt.bratevex.utils.bytecode.exceptions.CodeGenerationException;

public class ClassHolder {

	private final CtClass managedClass;

	public ClassHolder(CtClass managedClass) {
		this.managedClass = managedClass;
	}

	public String getFQName() {
		return managedClass.getName();
	}

	public CtClass getManagedClass() {
		return managedClass;
	}

	public void setSuperClass(String fqcn) throws CodeGenerationException {
		try {
			managedClass.setSuperclass(managedClass.getClassPool().get(fqcn));
		} catch (Exception e) {
			throw new CodeGenerationException("Cannot set super class " + fqcn + " of " + getFQName(), e);
		}
	}

	/** Compiles the method source and adds it, replacing a declared method with the same name and signature. */
	public void addOrReplaceMethod(String javaSource) throws CodeGenerationException {
		synchronized (managedClass.getClassPool()) {
			try {
				CtMethod method = CtNewMethod.make(javaSource, managedClass);
				for (CtMethod m : managedClass.getDeclaredMethods())
					if (m.getName().equals(method.getName()) && m.getSignature().equals(method.getSignature()))
						managedClass.removeMethod(m);
				managedClass.addMethod(method);
			} catch (Exception e) {
				throw new CodeGenerationException("Cannot compile method of " + getFQName() + ":\n" + javaSource, e);
			}
		}
	}

	/** Compiles and loads the class beside its super class (same loader and package). */
	public Class<?> writeClass() throws CodeGenerationException {
		synchronized (managedClass.getClassPool()) {
			try {
				Class<?> neighbor = Class.forName(managedClass.getSuperclass().getName(), false, HolderRepository.getClassLoader());
				return managedClass.toClass(neighbor);
			} catch (Exception e) {
				throw new CodeGenerationException("Cannot write class " + getFQName(), e);
			}
		}
	}
}
