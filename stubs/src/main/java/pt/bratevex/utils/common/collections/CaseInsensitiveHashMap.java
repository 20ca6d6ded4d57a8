/* Stand-in for the DIF framework, written from the ComQuest callers: a HashMap whose String keys ignore case (stored lower-case). */
package pt.bratevex.utils.common.collections;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CaseInsensitiveHashMap<V> extends HashMap<String, V> {

	private static final long serialVersionUID = 1L;

	private static String key(Object key) {
		return key == null ? null : key.toString().toLowerCase(Locale.ROOT);
	}

	@Override
	public V put(String key, V value) {
		return super.put(key(key), value);
	}

	@Override
	public void putAll(Map<? extends String, ? extends V> map) {
		for (Map.Entry<? extends String, ? extends V> entry : map.entrySet())
			put(entry.getKey(), entry.getValue());
	}

	@Override
	public V get(Object key) {
		return super.get(key(key));
	}

	@Override
	public boolean containsKey(Object key) {
		return super.containsKey(key(key));
	}

	@Override
	public V remove(Object key) {
		return super.remove(key(key));
	}
}
