/* Stand-in for the DIF framework, written from the ComQuest callers: the portal's "reportslist" stage that report mails
 * link to; the report worker reads its "title" and "download" messages for the links. It shows the home view. */
package pt.bratevex.dif.presentation.entities.system.reports;

import pt.bratevex.dif.dem.annotations.entities.StageDefinition;
import pt.bratevex.dif.dem.annotations.stage.View;

@StageDefinition(name = "Reports list", service = "Home")
@View(target = "dif/home.jsp")
public class ReportsList {}
