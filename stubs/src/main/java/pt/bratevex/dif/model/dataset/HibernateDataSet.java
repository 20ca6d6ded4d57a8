/* Stand-in for the DIF framework, written from the ComQuest callers: data set of one entity over Hibernate Criteria in the thread's current session. */
package pt.bratevex.dif.model.dataset;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.Session;
import org.hibernate.criterion.CriteriaQuery;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.EntityKey;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.engine.TypedValue;
import org.hibernate.event.EventSource;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.type.AssociationType;
import org.hibernate.type.Type;

import pt.bratevex.dif.model.hibernate.ConstraintMessageDefaultImpl;
import pt.bratevex.dif.model.hibernate.DIFModel;
import pt.bratevex.dif.model.hibernate.DMLOperation;
import pt.bratevex.dif.model.hibernate.HibernateUtil;
import pt.bratevex.utils.common.AttributeDefinition;
import pt.bratevex.utils.common.BeanInspector;
import pt.bratevex.utils.common.StringUtils;

public class HibernateDataSet<T> implements IDataSet<T> {

	private final Class<T> entityClass;
	private final String sessionFactoryName;

	public HibernateDataSet(Class<T> entityClass, String sessionFactoryName) {
		this.entityClass = entityClass;
		this.sessionFactoryName = sessionFactoryName;
	}

	/** The thread's current session of the data set's factory. */
	public Session getSession() {
		return HibernateUtil.getCurrentSession(sessionFactoryName);
	}

	private SessionFactoryImplementor factory() {
		return (SessionFactoryImplementor) HibernateUtil.getSessionFactory(sessionFactoryName);
	}

	private ClassMetadata metadata() {
		return factory().getClassMetadata(entityClass);
	}

	/** Runs work in the current session, joining its active transaction or else beginning and committing one. */
	private <R> R inTransaction(Function<Session, R> work) {
		Session session = getSession();
		boolean own = !session.getTransaction().isActive();
		if (own)
			session.beginTransaction();
		try {
			R result = work.apply(session);
			if (own && session.getTransaction().isActive())
				session.getTransaction().commit();
			return result;
		}
		catch (RuntimeException e) {
			if (own && session.getTransaction().isActive())
				try {
					session.getTransaction().rollback();
				}
				catch (RuntimeException ignored) {
					// the original error is the one to report
				}
			throw e instanceof DataSetException ? (DataSetException) e : new DataSetException(ConstraintMessageDefaultImpl.getMessage(e), e);
		}
	}

	@Override
	public Query<T> query() {
		return new HibernateQuery();
	}

	@Override
	public T get(Object id) {
		if (id == null)
			return null;
		// a query, so pending changes are flushed before reading
		return query().equals(metadata().getIdentifierPropertyName(), id.toString()).singleValue();
	}

	/** Makes a change and flushes it; on failure the stored bean leaves the session and pending changes are dropped, so the session stays usable. */
	private Object store(Session session, Function<Session, Object> change) {
		Object stored = null;
		try {
			stored = change.apply(session);
			session.flush();
			return stored;
		}
		catch (RuntimeException e) {
			if (stored != null && session.contains(stored))
				session.evict(stored);
			((EventSource) session).getActionQueue().clear();
			throw e;
		}
	}

	@Override
	public T insert(T bean) {
		return inTransaction(session -> {
			store(session, s -> {
				s.save(bean);
				return bean;
			});
			DIFModel.fireTriggers(bean, DMLOperation.INSERT);
			return bean;
		});
	}

	/** Stores the bean itself: a new bean is saved; one read earlier takes the place of the session's copy, which keeps what it read. */
	@Override
	public T update(T bean) {
		return inTransaction(session -> {
			store(session, s -> {
				Serializable id = metadata().getIdentifier(bean, EntityMode.POJO);
				Object copy = id == null || s.contains(bean) ? null
						: ((SessionImplementor) s).getPersistenceContext().getEntity(new EntityKey(id, factory().getEntityPersister(entityClass.getName()), EntityMode.POJO));
				if (copy != null)
					s.evict(copy);
				s.saveOrUpdate(bean);
				return bean;
			});
			DIFModel.fireTriggers(bean, DMLOperation.UPDATE);
			return bean;
		});
	}

	@Override
	public void delete(String id) {
		inTransaction(session -> {
			Object bean = session.get(entityClass, (Serializable) BeanInspector.stringToValue(id, metadata().getIdentifierType().getReturnedClass()));
			if (bean != null) {
				store(session, s -> {
					s.delete(bean);
					return bean;
				});
				DIFModel.fireTriggers(bean, DMLOperation.DELETE);
			}
			return null;
		});
	}

	/** Reloads the bean's state; a detached bean gets the state of the session's copy, re-read from the database. */
	@Override
	public T refresh(T bean) {
		return inTransaction(session -> {
			if (session.contains(bean)) {
				session.refresh(bean);
				return bean;
			}
			ClassMetadata metadata = metadata();
			Serializable id = metadata.getIdentifier(bean, EntityMode.POJO);
			Object copy = id == null ? null : HibernateUtil.getOrLazyLoad(session.get(entityClass, id));
			if (copy == null)
				throw new DataSetException(entityClass.getSimpleName() + " " + id + " does not exist");
			session.refresh(copy);
			metadata.setPropertyValues(bean, metadata.getPropertyValues(copy, EntityMode.POJO), EntityMode.POJO);
			return bean;
		});
	}

	/** The identifier and properties of the entity (relations typed by their entity class), with their columns. */
	@Override
	public Map<String, AttributeDefinition> getAttributesDefinition() {
		ClassMetadata metadata = metadata();
		Map<String, AttributeDefinition> definitions = new LinkedHashMap<String, AttributeDefinition>();
		List<String> names = new ArrayList<String>();
		names.add(metadata.getIdentifierPropertyName());
		for (String name : metadata.getPropertyNames())
			names.add(name);
		for (String name : names) {
			String column = null;
			if (metadata instanceof AbstractEntityPersister) {
				String[] columns = ((AbstractEntityPersister) metadata).getPropertyColumnNames(name);
				column = columns.length == 0 ? null : columns[0];
			}
			String label = StringUtils.camelCaseToString(name);
			definitions.put(name, new AttributeDefinition(label, label, metadata.getPropertyType(name).getReturnedClass(), column));
		}
		return definitions;
	}

	/** A resolved property: its Criteria expression (through aliases) and mapped type (null when unknown). */
	private static class Property {
		final String expression;
		final Type type;

		Property(String expression, Type type) {
			this.expression = expression;
			this.type = type;
		}
	}

	/** Raw SQL with {alias} (root or a joined relation) and {name} placeholders for property columns. */
	private static class SQLCriterion implements Criterion {

		private static final long serialVersionUID = 1L;
		private final String sql;
		private final String relationAlias;
		private final Map<String, String> placeholders;

		SQLCriterion(String sql, String relationAlias, Map<String, String> placeholders) {
			this.sql = sql;
			this.relationAlias = relationAlias;
			this.placeholders = placeholders;
		}

		@Override
		public String toSqlString(Criteria criteria, CriteriaQuery query) {
			String result = sql.replace("{alias}", relationAlias == null ? query.getSQLAlias(criteria) : query.getSQLAlias(criteria, relationAlias + ".x"));
			for (Map.Entry<String, String> entry : placeholders.entrySet())
				result = result.replace("{" + entry.getKey() + "}", query.getColumnsUsingProjection(criteria, entry.getValue())[0]);
			return result;
		}

		@Override
		public TypedValue[] getTypedValues(Criteria criteria, CriteriaQuery query) {
			return new TypedValue[0];
		}
	}

	/**
	 * Builds the Criteria of a query: explicit joins first (in call order), then the aliases that filter and sort paths
	 * need (left outer joins, so sorting and OR groups drop no rows). Aliases are the paths with '_' for '.', so
	 * Hibernate's SQL aliases come out as "questionpa2_"; the root is "this_".
	 */
	private class CriteriaBuilder {

		final Criteria criteria;
		final SessionFactoryImplementor factory = factory();
		final Map<String, String> aliases = new HashMap<String, String>();
		boolean collectionJoined;

		CriteriaBuilder(Session session, Query<T> query, boolean sorted) {
			criteria = session.createCriteria(entityClass);
			for (Map.Entry<String, JoinType> join : query.joins.entrySet())
				alias(join.getKey(), join.getValue() == JoinType.LEFT_OUTER_JOIN ? CriteriaSpecification.LEFT_JOIN : CriteriaSpecification.INNER_JOIN);
			for (Filter filter : query.filters) {
				Criterion criterion = criterion(filter);
				if (criterion != null)
					criteria.add(criterion);
			}
			if (!sorted)
				return;
			for (Sort sort : query.sorts) {
				Property property = resolve(sort.getAttribute());
				// unknown attributes (grid calc fields, quoted SQL) are not sortable here
				if (property.type != null)
					criteria.addOrder(sort.getMode() == SortMode.DESCENDING ? Order.desc(property.expression) : Order.asc(property.expression));
			}
		}

		ClassMetadata metadata(String entityName) {
			return factory.getClassMetadata(entityName);
		}

		Type type(ClassMetadata metadata, String name) {
			if (name.equals(metadata.getIdentifierPropertyName()))
				return metadata.getIdentifierType();
			try {
				return metadata.getPropertyType(name);
			}
			catch (RuntimeException e) {
				return null;
			}
		}

		/** The alias of an association path, joining it (and its prefixes) when not joined yet. */
		String alias(String path, int joinType) {
			String alias = aliases.get(path);
			if (alias != null)
				return alias;
			int dot = path.lastIndexOf('.');
			String parent = dot < 0 ? null : alias(path.substring(0, dot), joinType);
			alias = path.replace('.', '_');
			criteria.createAlias(parent == null ? path : parent + path.substring(dot), alias, joinType);
			aliases.put(path, alias);
			// is the joined association a collection?
			ClassMetadata metadata = HibernateDataSet.this.metadata();
			Type type = null;
			for (String segment : path.split("\\.")) {
				type = type(metadata, segment);
				if (type == null || !type.isAssociationType())
					break;
				metadata = metadata(((AssociationType) type).getAssociatedEntityName(factory));
			}
			collectionJoined |= type != null && type.isCollectionType();
			return alias;
		}

		/** The Criteria expression of a dotted path; the id of a many-to-one is read from its foreign key, without a join. */
		Property resolve(String path) {
			String[] segments = path.split("\\.");
			ClassMetadata metadata = HibernateDataSet.this.metadata();
			String prefix = null;
			for (int i = 0; i < segments.length - 1; i++) {
				Type type = type(metadata, segments[i]);
				if (type == null || !type.isAssociationType())
					return new Property(qualify(prefix, String.join(".", java.util.Arrays.copyOfRange(segments, i, segments.length))), null);
				String associationPath = prefix == null ? segments[i] : prefix + "." + segments[i];
				ClassMetadata target = metadata(((AssociationType) type).getAssociatedEntityName(factory));
				if (type.isEntityType() && i == segments.length - 2 && segments[i + 1].equals(target.getIdentifierPropertyName())
						&& !aliases.containsKey(associationPath))
					return new Property(qualify(prefix, segments[i] + "." + segments[i + 1]), target.getIdentifierType());
				alias(associationPath, CriteriaSpecification.LEFT_JOIN);
				prefix = associationPath;
				metadata = target;
			}
			String last = segments[segments.length - 1];
			Type type = type(metadata, last);
			if (type != null && type.isEntityType())
				// a relation compares by its id
				return resolve(path + "." + metadata(((AssociationType) type).getAssociatedEntityName(factory)).getIdentifierPropertyName());
			return new Property(qualify(prefix, last), type);
		}

		String qualify(String prefix, String rest) {
			return prefix == null ? rest : aliases.get(prefix) + "." + rest;
		}

		Criterion criterion(Filter filter) {
			if (filter instanceof FilterSet) {
				FilterSet<?> set = (FilterSet<?>) filter;
				Junction junction = set.getOperator() == ConditionOperator.OR ? Restrictions.disjunction() : Restrictions.conjunction();
				boolean empty = true;
				for (Filter member : set.getFilters()) {
					Criterion criterion = criterion(member);
					if (criterion != null) {
						junction.add(criterion);
						empty = false;
					}
				}
				return empty ? null : junction;
			}
			if (filter instanceof FilterExtendedSQL) {
				String[] pairs = ((FilterExtendedSQL) filter).getPlaceholderPropertyPairs();
				Map<String, String> placeholders = new LinkedHashMap<String, String>();
				for (int i = 0; pairs != null && i + 1 < pairs.length; i += 2)
					placeholders.put(pairs[i], resolve(pairs[i + 1]).expression);
				return new SQLCriterion(filter.getSQL(), null, placeholders);
			}
			if (filter.getType() == FilterType.SQL)
				return new SQLCriterion(filter.getSQL(), filter.getRelation() == null ? null : alias(filter.getRelation(), CriteriaSpecification.LEFT_JOIN),
						new HashMap<String, String>());

			Property property = resolve(filter.getAttributeName());
			Class<?> javaType = property.type == null ? String.class : property.type.getReturnedClass();
			List<Object> values = new ArrayList<Object>();
			for (String value : filter.getValues())
				values.add(BeanInspector.stringToValue(value, javaType));
			Object value = values.isEmpty() ? null : values.get(0);
			String name = property.expression;
			switch (filter.getType()) {
			case EQUALS:
				return value == null ? Restrictions.isNull(name) : Restrictions.eq(name, value);
			case NOT_EQUALS:
				return value == null ? Restrictions.isNotNull(name) : Restrictions.ne(name, value);
			case LIKE:
			case NOT_LIKE:
				Criterion like;
				if (javaType == String.class) {
					String pattern = filter.getValue() == null ? "%" : filter.getValue().contains("%") ? filter.getValue() : "%" + filter.getValue() + "%";
					like = Restrictions.ilike(name, pattern);
				}
				else
					like = Restrictions.eq(name, BeanInspector.stringToValue(filter.getValue() == null ? null : filter.getValue().replace("%", ""), javaType));
				return filter.getType() == FilterType.LIKE ? like : Restrictions.not(like);
			case IN:
				values.remove(null);
				return values.isEmpty() ? Restrictions.sqlRestriction("1=0") : Restrictions.in(name, values);
			case NOT_IN:
				values.remove(null);
				return values.isEmpty() ? null : Restrictions.not(Restrictions.in(name, values));
			case IS_NULL:
				return Restrictions.isNull(name);
			case IS_NOT_NULL:
				return Restrictions.isNotNull(name);
			case BETWEEN:
				return Restrictions.between(name, value, values.get(1));
			case NOT_BETWEEN:
				return Restrictions.not(Restrictions.between(name, value, values.get(1)));
			case GRATER_THAN:
				return Restrictions.gt(name, value);
			case GRATER_OR_EQUALS_THAN:
				return Restrictions.ge(name, value);
			case LESSER_THAN:
				return Restrictions.lt(name, value);
			case LESSER_OR_EQUALS_THAN:
				return Restrictions.le(name, value);
			default:
				throw new DataSetException("Unsupported filter " + filter);
			}
		}
	}

	/** Query over the entity; rows are root entities (repeated by collection joins unless distinct entities). */
	private class HibernateQuery extends Query<T> {

		HibernateQuery() {
			super(HibernateDataSet.this);
		}

		@SuppressWarnings("unchecked")
		private List<T> list(Session session, int first, int max) {
			CriteriaBuilder builder = new CriteriaBuilder(session, this, true);
			if (distinctEntities)
				builder.criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
			if (max >= 0) {
				// pages need a deterministic order
				builder.criteria.addOrder(Order.asc(metadata().getIdentifierPropertyName()));
				// with collection joins SQL rows are not entities: page in memory so collections stay complete
				if (!builder.collectionJoined) {
					builder.criteria.setFirstResult(first);
					builder.criteria.setMaxResults(max);
				}
				else {
					List<T> all = builder.criteria.list();
					return new ArrayList<T>(all.subList(Math.min(first, all.size()), Math.min(first + max, all.size())));
				}
			}
			return builder.criteria.list();
		}

		@Override
		public List<T> asList() {
			return inTransaction(session -> list(session, firstResult, maxResults));
		}

		@Override
		public T singleValue() {
			return inTransaction(session -> {
				List<T> rows = list(session, firstResult, maxResults < 0 ? 1 : Math.min(1, maxResults));
				return rows.isEmpty() ? null : rows.get(0);
			});
		}

		@Override
		public long count() {
			return inTransaction(session -> {
				CriteriaBuilder builder = new CriteriaBuilder(session, this, false);
				if (distinctEntities)
					builder.criteria.setProjection(Projections.countDistinct(metadata().getIdentifierPropertyName()));
				else
					builder.criteria.setProjection(Projections.rowCount());
				return ((Number) builder.criteria.uniqueResult()).longValue();
			});
		}
	}
}
