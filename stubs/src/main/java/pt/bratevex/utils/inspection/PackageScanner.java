/* Stand-in for the DIF framework, written from the ComQuest callers: lists the classes of a package and its sub-packages on the class path. */
package pt.bratevex.utils.inspection;

import java.io.File;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class PackageScanner {

	/** Loads (without initialising) every top-level class under the package; classes that fail to load are skipped. */
	public static List<Class<?>> getClasses(String packageName, ClassLoader loader) {
		String path = packageName.replace('.', '/');
		Set<String> names = new TreeSet<String>();
		try {
			Enumeration<URL> urls = loader.getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol()))
					collect(new File(url.toURI()), packageName, names);
				else if ("jar".equals(url.getProtocol())) {
					JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
					for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
						String n = e.nextElement().getName();
						if (n.startsWith(path + "/") && n.endsWith(".class"))
							names.add(n.substring(0, n.length() - 6).replace('/', '.'));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot scan package " + packageName, e);
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			if (name.contains("$"))
				continue;
			try {
				classes.add(Class.forName(name, false, loader));
			} catch (Throwable t) {
				// not loadable here: skipped
			}
		}
		return classes;
	}

	private static void collect(File dir, String pkg, Set<String> names) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory())
				collect(f, pkg + "." + f.getName(), names);
			else if (f.getName().endsWith(".class"))
				names.add(pkg + "." + f.getName().substring(0, f.getName().length() - 6));
		}
	}
}
