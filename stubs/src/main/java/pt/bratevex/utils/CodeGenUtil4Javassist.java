/* Stand-in for the DIF framework, written from the ComQuest callers: starts a new class with Javassist. */
package pt.bratevex.utils;

import pt.bratevex.utils.bytecode.holders.ClassHolder;
import pt.bratevex.utils.bytecode.holders.HolderRepository;

public class CodeGenUtil4Javassist {

	public static ClassHolder createNewClassHolder(String fqName) {
		synchronized (HolderRepository.getClassPool()) {
			return new ClassHolder(HolderRepository.getClassPool().makeClass(fqName));
		}
	}
}
