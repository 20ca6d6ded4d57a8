/* Stand-in for the DIF framework, written from the ComQuest callers: serves page?stage=<id>&... and ajax/<Stage>/<event>?..., with HTTP Basic login. */
package pt.bratevex.dif.controller.http;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import net.sf.json.JSONSerializer;
import pt.bratevex.dif.controller.impl.DIFContextImpl;
import pt.bratevex.dif.controller.impl.DIFRequestImpl;
import pt.bratevex.dif.controller.impl.DIFSessionImpl;
import pt.bratevex.dif.controller.objects.RESTAction;
import pt.bratevex.dif.controller.security.managers.IIdentityManager;
import pt.bratevex.dif.controller.security.managers.ISessionManager;
import pt.bratevex.dif.controller.security.managers.impl.IdentityManagerImpl;
import pt.bratevex.dif.controller.security.managers.impl.SessionManagerImpl;
import pt.bratevex.dif.controller.security.objects.DIFUserImpl;
import pt.bratevex.dif.dem.Entity;
import pt.bratevex.dif.dem.annotations.security.AccessControl;
import pt.bratevex.dif.dem.annotations.stage.ExceptionHandler;
import pt.bratevex.dif.dem.annotations.stage.controller.DispatcherMode;
import pt.bratevex.dif.dem.managers.IDEMManager;
import pt.bratevex.dif.dem.managers.impl.DEMEntityImpl;
import pt.bratevex.dif.dem.managers.impl.DEMManagerImpl;
import pt.bratevex.dif.dem.runtime.StageDispatcher;
import pt.bratevex.dif.ioc.DIFIoCRegistry;
import pt.bratevex.dif.presentation.documents.IDocumentResponse;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.dif.presentation.ajax.IJSONResponse;
import pt.bratevex.dif.utils.logging.DIFLogger;
import pt.bratevex.dif.utils.extensions.document.DocumentRepositoryEntry;

public class DIFServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/** Request attributes the views read: the stage instance (IStageInstance) and the context (IDIFContext). */
	public static final String STAGE_INSTANCE = "dif.stageInstance", CONTEXT = "dif.context";
	/** Result messages kept in the session across a redirect. */
	static final String PENDING_MESSAGES = "dif.pendingMessages";
	static final String SESSION_COOKIE = "DIFSESSION";

	/** Each request has its own database sessions: Tomcat reuses threads, and the model keeps one session per thread. */
	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		try {
			dispatch(req, resp);
		} finally {
			HibernateUtil.closeCurrentSessions();
		}
	}

	private void dispatch(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		DIFIoCRegistry registry = DIFIoCRegistry.getRegistry();
		DEMManagerImpl dem = (DEMManagerImpl) registry.getImplementation(IDEMManager.class);
		boolean ajax = req.getServletPath().startsWith("/ajax");
		List<String> path = new ArrayList<String>(req.getPathInfo() == null ? List.of() : Arrays.asList(req.getPathInfo().substring(1).split("/")));
		// a page's REST extra parameters (page/<p1>/...?stage=<id>) follow its stage, as an AJAX call's follow the stage in the path
		if (!ajax)
			path.add(0, req.getParameter("stage"));
		String stageID = path.isEmpty() ? null : path.get(0);
		DEMEntityImpl stage = dem.get(Entity.STAGE, stageID);
		if (stage == null) {
			resp.sendError(404, "Unknown stage " + stageID);
			return;
		}

		// session by cookie, login by HTTP Basic
		DIFSessionImpl session = session(req, resp);
		DispatcherMode mode = stage.getEntityClass().getAnnotation(DispatcherMode.class);
		String auth = req.getHeader("Authorization");
		if ((mode == null || mode.authenticate()) && auth != null && auth.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (!session.isLogged() || !session.getUser().getID().equals(credentials[0])) {
				DIFUserImpl user = ((IdentityManagerImpl) registry.getImplementation(IIdentityManager.class)).authenticate(credentials[0],
						credentials.length > 1 ? credentials[1] : null);
				if (user == null) {
					challenge(resp);
					return;
				}
				// another user's login starts a fresh session
				if (session.isLogged())
					session.invalidate();
				session.setUser(user);
			}
		}
		AccessControl access = stage.getEntityClass().getAnnotation(AccessControl.class);
		if ((mode == null || mode.authorize()) && access != null && !access.groups().isEmpty()) {
			if (!(session.getUser() instanceof DIFUserImpl)) {
				challenge(resp);
				return;
			}
			boolean allowed = false;
			for (String g : access.groups().split(","))
				allowed |= ((DIFUserImpl) session.getUser()).getGroupIDs().contains(g.trim());
			if (!allowed) {
				resp.sendError(403, "Not allowed in stage " + stage.getID());
				return;
			}
		}

		DIFRequestImpl request = request(req, session, path);
		DIFContextImpl ctx = new DIFContextImpl(request, stage.getID());
		restoreMessages(ctx, session);
		StageDispatcher.Result result;
		try {
			result = StageDispatcher.run(stage, ctx, ajax ? (path.size() > 1 ? path.get(1) : "") : null);
			if (result.ajaxValue instanceof IJSONResponse)
				result.ajaxValue = ((IJSONResponse) result.ajaxValue).getResponse(ctx);
		} catch (Exception e) {
			DEMEntityImpl handler = handlerFor(dem, e);
			if (handler == null && ajax) {
				// an AJAX caller gets the failure as JSON
				DIFLogger.getLogger().error("AJAX " + req.getPathInfo() + " failed", e);
				resp.setStatus(500);
				resp.setContentType("application/json;charset=UTF-8");
				resp.getWriter().write(JSONSerializer.toJSON(Map.of("success", false, "message", String.valueOf(e.getMessage()))).toString());
				return;
			}
			if (handler == null)
				throw new ServletException(e);
			request.setAttribute("RaisedExceptionCaghtInHandler", e);
			ctx = new DIFContextImpl(request, handler.getID());
			try {
				result = StageDispatcher.run(handler, ctx, null);
			} catch (Exception e2) {
				throw new ServletException(e2);
			}
		}
		respond(req, resp, ctx, result);
	}

	private void respond(HttpServletRequest req, HttpServletResponse resp, DIFContextImpl ctx, StageDispatcher.Result result)
			throws ServletException, IOException {
		if (ctx.hasRedirection()) {
			// the messages go to the session the next request will have (a new one when this one was logged out)
			session(ctx.getSession().getSessionID(), resp).addAttribute(PENDING_MESSAGES, ctx.getResultMessages().isEmpty() ? null : ctx.getResultMessages());
			StringBuilder url = new StringBuilder(req.getContextPath()).append("/page?stage=").append(enc(ctx.getRedirectStage()));
			if (ctx.isRedirectWithParameters())
				for (Map.Entry<String, Object> p : ctx.getRequest().getParameters().entrySet())
					if (p.getValue() instanceof String || p.getValue() instanceof Number || p.getValue() instanceof Boolean)
						if (!"stage".equals(p.getKey()))
							url.append('&').append(enc(p.getKey())).append('=').append(enc(p.getValue().toString()));
			resp.sendRedirect(url.toString());
			return;
		}
		if (result.ajaxValue instanceof IDocumentResponse) {
			// a stage that answers a document (RetrieveDocument): sent as a download
			IDocumentResponse document = (IDocumentResponse) result.ajaxValue;
			resp.setContentType(document.getMimeType());
			resp.setHeader("Content-Disposition", "attachment; filename=\"" + document.getFileName() + "\"");
			document.getData().transferTo(resp.getOutputStream());
			return;
		}
		if (result.ajax) {
			Object value = result.ajaxValue;
			resp.setContentType("application/json;charset=UTF-8");
			if (value != null)
				resp.getWriter().write(value instanceof String || value instanceof Boolean || value instanceof Number ? value.toString()
						: JSONSerializer.toJSON(value).toString());
			return;
		}
		if (result.view == null) {
			resp.sendError(500, "Stage " + ctx.getStage() + " has no view");
			return;
		}
		req.setAttribute(STAGE_INSTANCE, result.stage);
		req.setAttribute(CONTEXT, ctx);
		req.setAttribute("stageResults", ctx.getStageResults());
		req.setAttribute("messages", result.stage.getMessages());
		req.setAttribute("resultMessages", ctx.getResultMessages());
		req.setAttribute("stage", result.stage);
		req.getRequestDispatcher("/" + result.view.getTarget()).forward(req, resp);
	}

	private DIFSessionImpl session(HttpServletRequest req, HttpServletResponse resp) {
		String id = null;
		if (req.getCookies() != null)
			for (Cookie c : req.getCookies())
				if (SESSION_COOKIE.equals(c.getName()))
					id = c.getValue();
		return session(id, resp);
	}

	/** The live session with that ID, or a new one whose cookie goes with the response. */
	private DIFSessionImpl session(String id, HttpServletResponse resp) {
		DIFSessionImpl session = ((SessionManagerImpl) DIFIoCRegistry.getRegistry().getImplementation(ISessionManager.class)).getOrCreateSession(id);
		if (!session.getSessionID().equals(id)) {
			Cookie cookie = new Cookie(SESSION_COOKIE, session.getSessionID());
			cookie.setPath("/");
			cookie.setHttpOnly(true);
			resp.addCookie(cookie);
		}
		return session;
	}

	private DIFRequestImpl request(HttpServletRequest req, DIFSessionImpl session, List<String> path) throws IOException, ServletException {
		RESTAction action;
		try {
			action = RESTAction.valueOf(req.getMethod().toUpperCase());
		} catch (IllegalArgumentException e) {
			action = RESTAction.GET;
		}
		DIFRequestImpl request = new DIFRequestImpl(session, action);
		request.getRestExtraParameters().addAll(path);
		String contentType = req.getContentType() == null ? "" : req.getContentType().toLowerCase();
		if (contentType.startsWith("multipart/"))
			for (Part part : req.getParts())
				if (part.getSubmittedFileName() != null && !part.getSubmittedFileName().isEmpty()) {
					DocumentRepositoryEntry doc = new DocumentRepositoryEntry();
					doc.setName(part.getSubmittedFileName());
					doc.setFileName(part.getSubmittedFileName());
					doc.setMimeType(part.getContentType());
					doc.setBytes(part.getInputStream().readAllBytes());
					request.addParameter(part.getName(), doc);
				}
		for (Map.Entry<String, String[]> p : req.getParameterMap().entrySet())
			request.addRawParameter(p.getKey(), String.join(",", p.getValue()));
		if (contentType.startsWith("application/json"))
			request.addRawParameter("json", new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		return request;
	}

	@SuppressWarnings("unchecked")
	private void restoreMessages(DIFContextImpl ctx, DIFSessionImpl session) {
		Object pending = session.getAttribute(PENDING_MESSAGES);
		if (pending != null) {
			ctx.getResultMessages().addAll((List<Map<String, Object>>) pending);
			session.addAttribute(PENDING_MESSAGES, null);
		}
	}

	/** The @ExceptionHandler stage listing a class of the exception's cause chain. */
	private DEMEntityImpl handlerFor(DEMManagerImpl dem, Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause())
			for (DEMEntityImpl s : dem.getAll(Entity.STAGE)) {
				ExceptionHandler h = s.getEntityClass().getAnnotation(ExceptionHandler.class);
				if (h != null)
					for (String name : h.exceptions().split(","))
						for (Class<?> c = t.getClass(); c != null; c = c.getSuperclass())
							if (c.getName().equals(name.trim()))
								return s;
			}
		return null;
	}

	private static void challenge(HttpServletResponse resp) throws IOException {
		resp.setHeader("WWW-Authenticate", "Basic realm=\"ComQuest\"");
		resp.sendError(401);
	}

	private static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}
}
