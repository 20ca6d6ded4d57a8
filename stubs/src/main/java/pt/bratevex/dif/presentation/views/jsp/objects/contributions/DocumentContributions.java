/* Stand-in for the DIF framework, written from the ComQuest callers: the ordered resources (styles, scripts) a page needs, each drawn once. */
package pt.bratevex.dif.presentation.views.jsp.objects.contributions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocumentContributions {

	private final Map<String, DocumentContribution> contributions = new LinkedHashMap<String, DocumentContribution>();
	private final Set<String> drawn = new HashSet<String>();

	public void addContribution(DocumentContribution contribution) {
		if (contribution != null)
			contributions.putIfAbsent(contribution.getKey(), contribution);
	}

	public void addContributions(DocumentContributions other) {
		if (other != null)
			for (DocumentContribution contribution : other.contributions.values())
				addContribution(contribution);
	}

	/** HTML of the contributions not drawn yet, by order (stable), marking them drawn. */
	public String drawPending() {
		List<DocumentContribution> pending = new ArrayList<DocumentContribution>();
		for (Map.Entry<String, DocumentContribution> e : contributions.entrySet())
			if (drawn.add(e.getKey()))
				pending.add(e.getValue());
		pending.sort(Comparator.comparingInt(DocumentContribution::getOrder));
		StringBuilder html = new StringBuilder();
		for (DocumentContribution contribution : pending)
			html.append(contribution.toHTML());
		return html.toString();
	}
}
