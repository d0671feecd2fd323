/*
 * Builds the pieces an Elasticsearch-backed query path needs for an entity class: a default
 * QueryFilter read from a JSON file named after the class, and column-to-property, id-column and
 * column-type maps read from the MyBatis result map whose id is the class name, a dot, then the
 * simple name. Each result is stored in a static concurrent map on first use and returned from
 * there afterwards; nothing here ever removes an entry. createFieldAttributeSetting produces the
 * setting that transferByMyBatis takes to turn raw row maps, with their date strings parsed, into
 * entity objects. A SqlSessionFactory bean must be obtainable through AppUtil before any
 * result-map method runs.
 */
package com.lc.ibps.elasticsearch.utils;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ReUtil;

import com.google.common.collect.ImmutableMap;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.framework.page.PageList;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.cloud.entity.APIRequest;
import com.lc.ibps.cloud.utils.QueryFilterUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.ResultMapping;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;

/**
 * Es 映射工具类
 *
 */
public class ElasticsearchMappingUtil {

	/**
	 * 字段类型规则, 映射到Elasticsearch
	 */
	private static Map<JdbcType, String> fieldTypeRules;
	static {
		// Any JdbcType not listed here, or a mapping with no JdbcType at all, falls back to
		// "varchar" in toColumnType.
		fieldTypeRules = ImmutableMap.<JdbcType, String>builder()
				.put(JdbcType.BLOB, "blob")
				.put(JdbcType.CLOB, "clob")
				.put(JdbcType.CHAR, "varchar")
				.put(JdbcType.VARCHAR, "varchar")
				.put(JdbcType.DATE, "date")
				.put(JdbcType.DATETIMEOFFSET, "datetime")
				.put(JdbcType.TIMESTAMP, "datetime")
				.put(JdbcType.NUMERIC, "numeric")
				.put(JdbcType.DECIMAL, "number")
				.put(JdbcType.DOUBLE, "numeric")
				.put(JdbcType.FLOAT, "numeric")
				.put(JdbcType.INTEGER, "int")
				.build();
	}

	/**
	 * Keyed by result-map id; the value maps lower-cased column names to entity property names.
	 */
	private final static Map<String, Map<String, String>> CACHE_COLUMN_ATTRIBUTES = new ConcurrentHashMap<>();

	/**
	 * 主键字段缓存
	 */
	private final static Map<String, Map<String, String>> CACHE_ID_COLUMN_ATTRIBUTES = new ConcurrentHashMap<>();

	/**
	 * 字段字段类型
	 */
	private final static Map<String, Map<String, String>> CACHE_COLUMN_TYPES = new ConcurrentHashMap<>();

	/**
	 * 日期字段
	 */
	private final static Map<String, List<String>> CACHE_DATE_COLUMNS = new ConcurrentHashMap<>();

	/***
	 * 默认查询条件
	 */
	private final static Map<String, QueryFilter> CACHE_DEFAULT_QUERY_FILTER = new ConcurrentHashMap<>();

	/**
	 * 创建默认的查询条件
	 *
	 * @param clazz
	 * @param <PK>
	 * @param <P>
	 * @return
	 */
	public static <PK extends Serializable, P extends PO<PK>> QueryFilter createQueryFilterForElasticsearch(final Class<P> clazz, String mappingId) {
		// Keyed by class and mapping id together, e.g. com.x.Foo with "list" gives
		// "com.x.Foo.list", so each mapping id in one file gets its own cached filter.
		final String key = clazz.getName() + "." + mappingId;
		if (CACHE_DEFAULT_QUERY_FILTER.containsKey(key)) {
			return CACHE_DEFAULT_QUERY_FILTER.get(key);
		}
		// For com.x.Foo this builds the path "com/x/Foo.json"; existence and reading go through
		// Hutool FileUtil with that relative path.
		String fileDir = clazz.getPackage().getName();
		String fileName = clazz.getSimpleName() + ".json";
		String fullFileName = ReUtil.replaceAll(fileDir, "\\.", "/") + "/" + fileName;
		// 判断文件是否存在
		if (!FileUtil.exist(fullFileName)) {
			throw new BaseException(StateEnum.ERROR_REQUEST_MAPPING_NOT_EXIST.getCode(), StateEnum.ERROR_REQUEST_MAPPING_NOT_EXIST.getText());
		}
		String requestContent = FileUtil.readUtf8String(fullFileName);
		if (StringUtil.isBlank(requestContent)) {
			throw new BaseException(StateEnum.ERROR_REQUEST_MAPPING_CONTENT.getCode(), StateEnum.ERROR_REQUEST_MAPPING_CONTENT.getText());
		}
		// The file must be a JSON object whose top-level keys are mapping ids, each holding an
		// APIRequest-shaped object.
		Map<String, Object> requestMap = JacksonUtil.toMap(requestContent);
		if (!requestMap.containsKey(mappingId)) {
			throw new BaseException(StateEnum.ERROR_REQUEST_MAPPING_FILE_MAPPINGID_SETTING.getCode(),
					String.format(StateEnum.ERROR_REQUEST_MAPPING_FILE_MAPPINGID_SETTING.getText(), mappingId), mappingId);
		}
		Object mappingObject = requestMap.get(mappingId);
		// The entry is written back to a JSON string and parsed again so that an untyped map can
		// be bound to APIRequest; a null result is replaced by an empty APIRequest before
		// conversion.
		APIRequest request = JacksonUtil.getDTO(JacksonUtil.toJsonString(mappingObject), APIRequest.class);
		QueryFilter queryFilter = QueryFilterUtil.getQueryFilter(Optional.ofNullable(request).orElse(new APIRequest()));
		// The same QueryFilter instance is handed to every later caller with this key, so any
		// change a caller makes to it is seen by all later calls.
		CACHE_DEFAULT_QUERY_FILTER.put(key, queryFilter);
		return queryFilter;
	}

	/**
	 * 创建字段属性对应关系
	 * @param clazz
	 * @target 默认使用clazz的全类名作为resultMapId, 这里会自动加入namespace前缀
	 * @return 返回实体属性对应ResultMap的映射关系， key为ResultMap中返回的字段名称, value 为 po 中的属性名称
	 */
	public static <PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldAttributeSetting(final Class<P> clazz) {
		// E.g. com.x.Foo gives result-map id "com.x.Foo.Foo", i.e. a mapper namespace equal to the
		// class name plus a map named after the simple name.
		final String resultMapId = clazz.getName() + "." + clazz.getSimpleName();
		if (CACHE_COLUMN_ATTRIBUTES.containsKey(resultMapId)) {
			return CACHE_COLUMN_ATTRIBUTES.get(resultMapId);
		}
		final Map<String, String> setting = new HashMap<>();
		final SqlSessionFactory sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		final Configuration configuration = sqlSessionFactory.getConfiguration();
		final ResultMap map = configuration.getResultMap(resultMapId);
		final List<ResultMapping> mappings = map.getResultMappings();
		for (ResultMapping mapping : mappings) {
			// Column names are lower-cased, so two columns differing only in case collapse into
			// one key, with the later mapping winning.
			final String fieldName = mapping.getColumn().toLowerCase();
			final String attributeName = mapping.getProperty();
			setting.put(fieldName, attributeName);
		}
		CACHE_COLUMN_ATTRIBUTES.put(resultMapId, setting);
		return setting;
	}

	/**
	 * 创建Id字段属性对应关系
	 * @param clazz
	 * @target 默认使用clazz的全类名作为resultMapId, 这里会自动加入namespace前缀
	 * @return 返回实体属性对应ResultMap的映射关系， key为ResultMap中返回的字段名称, value 为 po 中的属性名称
	 */
	public static <PK extends Serializable, P extends PO<PK>> Map<String, String> createIdFieldAttributeSetting(final Class<P> clazz) {
		final String resultMapId = clazz.getName() + "." + clazz.getSimpleName();
		if (CACHE_ID_COLUMN_ATTRIBUTES.containsKey(resultMapId)) {
			return CACHE_ID_COLUMN_ATTRIBUTES.get(resultMapId);
		}
		final Map<String, String> setting = new HashMap<>();
		final SqlSessionFactory sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		final Configuration configuration = sqlSessionFactory.getConfiguration();
		final ResultMap map = configuration.getResultMap(resultMapId);
		// Only id mappings are read here, so the result holds just the primary-key columns, not
		// the whole map.
		final List<ResultMapping> idResultMappings = map.getIdResultMappings();
		for (ResultMapping mapping : idResultMappings) {
			final String fieldName = mapping.getColumn().toLowerCase();
			final String attributeName = mapping.getProperty();
			setting.put(fieldName, attributeName);
		}
		CACHE_ID_COLUMN_ATTRIBUTES.put(resultMapId, setting);
		return setting;
	}

	/**
	 * 实体类型
	 *
	 * @param clazz
	 * @param <PK>
	 * @param <P>
	 * @return
	 */
	public static <PK extends Serializable, P extends PO<PK>> Map<String, String> createFieldTypeSetting(final Class<P> clazz) {
		final String resultMapId = clazz.getName() + "." + clazz.getSimpleName();
		if (CACHE_COLUMN_TYPES.containsKey(resultMapId)) {
			return CACHE_COLUMN_TYPES.get(resultMapId);
		}
		final Map<String, String> setting = new HashMap<>();
		final SqlSessionFactory sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		final Configuration configuration = sqlSessionFactory.getConfiguration();
		final ResultMap map = configuration.getResultMap(resultMapId);
		final List<ResultMapping> mappings = map.getResultMappings();
		for (ResultMapping mapping : mappings) {
			final String fieldName = mapping.getColumn().toLowerCase();
			// Values are the type names from fieldTypeRules, so columns of unlisted types are
			// reported as "varchar".
			setting.put(fieldName, toColumnType(mapping));
		}
		CACHE_COLUMN_TYPES.put(resultMapId, setting);
		return setting;
	}

	/***
	 * 转换为Elasticsearch的映射类型
	 * @param mapping
	 * @return
	 */
	private static String toColumnType(final ResultMapping mapping) {
		JdbcType jdbcType = mapping.getJdbcType();
		return fieldTypeRules.getOrDefault(jdbcType, "varchar");
	}

	/**
	 * 转换
	 *
	 * @param maps
	 * @param clazz
	 * @return
	 */
	public static <PK extends Serializable, P extends PO<PK>> List<P> transferByMyBatis(final List<Map<String, Object>> maps, final Class<P> clazz, final Map<String, String> setting) {
		// Null or empty input yields an immutable empty list, so callers must not add to the
		// returned list.
		if (BeanUtils.isEmpty(maps)) {
			return Collections.emptyList();
		}
		List<P> eList = new ArrayList<>();
		// A PageList input is answered with a PageList carrying the same page result, so paging
		// information survives the conversion.
		if (maps instanceof PageList) {
			PageList plist = (PageList) maps;
			eList = new PageList(plist.getPageResult());
		}
		for (Map<String, Object> map : maps) {
			eList.add(transferByMyBatis(map, clazz, setting));
		}
		return eList;
	}

	/**
	 * 创建日期字段
	 *
	 * @param clazz
	 * @param <PK>
	 * @param <P>
	 * @return
	 */
	private static <PK extends Serializable, P extends PO<PK>> List<String> createDateColumns(final Class<P> clazz) {
		final String resultMapId = clazz.getName() + "." + clazz.getSimpleName();
		if (CACHE_DATE_COLUMNS.containsKey(resultMapId)) {
			return CACHE_DATE_COLUMNS.get(resultMapId);
		}
		final List<String> dateColumns = new ArrayList<>();
		final SqlSessionFactory sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		final Configuration configuration = sqlSessionFactory.getConfiguration();
		final ResultMap map = configuration.getResultMap(resultMapId);
		final List<ResultMapping> mappings = map.getResultMappings();
		for (ResultMapping mapping : mappings) {
			// Collects DATE, DATETIMEOFFSET, TIME and TIMESTAMP variants, a wider set than the
			// date types in fieldTypeRules, so TIME columns are date-parsed but typed as
			// "varchar".
			if (isDateColumn(mapping)) {
				final String fieldName = mapping.getColumn().toLowerCase();
				dateColumns.add(fieldName);
			}
		}
		CACHE_DATE_COLUMNS.put(resultMapId, dateColumns);
		return dateColumns;
	}

	/***
	 * 判断是否为日期字段
	 *
	 * @param mapping
	 * @return
	 */
	private static boolean isDateColumn(final ResultMapping mapping) {
		final JdbcType jdbcType = mapping.getJdbcType();
		if (JdbcType.DATE.equals(jdbcType)
		|| JdbcType.DATETIMEOFFSET.equals(jdbcType)
		|| JdbcType.TIME.equals(jdbcType)
		|| JdbcType.TIME_WITH_TIMEZONE.equals(jdbcType)
		|| JdbcType.TIMESTAMP.equals(jdbcType)
		|| JdbcType.TIMESTAMP_WITH_TIMEZONE.equals(jdbcType)) {
			return true;
		}
		return false;
	}

	/**
	 * 转为po
	 *
	 * @param map
	 * @param clazz
	 * @param <PK>
	 * @param <P>
	 * @return
	 */
	private static <PK extends Serializable, P extends PO<PK>> P transferByMyBatis(final Map<String, Object> map, final Class<P> clazz, final Map<String, String> setting) {
		// The row map is changed in place before copying: date strings in it become Date objects
		// or null.
		final List<String> dateColumns = createDateColumns(clazz);
		handleDateFields(map, dateColumns);
		final Map<String, Object> data = new HashMap<>();
		final Iterator<Map.Entry<String, String>> entryIt = setting.entrySet().iterator();
		while (entryIt.hasNext()) {
			final Map.Entry<String, String> entry = entryIt.next();
			final String fieldName = entry.getKey();
			final String attributeName = entry.getValue();
			// Setting keys are lower-case, and this lookup is exact-case, so a row key in another
			// case yields null even though date detection matched it ignoring case.
			data.put(attributeName, map.get(fieldName));
		}
		// Jackson binds the property-name map onto a new instance of the entity class.
		return JacksonUtil.getDTO(data, clazz);
	}

	/**
	 * Only values of existing keys are replaced while iterating the key set, which is not a
	 * structural change to the map, so the iteration is not disturbed.
	 */
	private static void handleDateFields(final Map<String, Object> data, final List<String> dateColumns) {
		final Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			String fieldName = it.next();
			if (isDateField(fieldName, dateColumns)) {
				// A date column's value must be a String or null; any other type fails this cast
				// with ClassCastException.
				String dateStr = (String) data.get(fieldName);
				if (StringUtil.isBlank(dateStr)) {
					data.put(fieldName, null);
				} else {
					Date date = null;
					try {
						// The space-separated pattern is tried first; on ParseException the ISO
						// form with milliseconds and a literal Z is tried next.
						date = DateFormatUtil.parse(dateStr, "yyyy-MM-dd HH:mm:ss");
						data.put(fieldName, date);
					} catch (ParseException e) {
						try {
							// The Z is quoted as a literal, so the pattern itself applies no UTC
							// offset to the parsed time.
							date = DateFormatUtil.parse(dateStr, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
							data.put(fieldName, date);
						} catch (ParseException ee) {
							// When both patterns fail, the second ParseException is wrapped in a
							// BaseException, stopping conversion of the whole list.
							throw new BaseException(ee);
						}
					}
				}
			}
		}
	}

	/***
	 * 判断是否为日期字段
	 *
	 * @param fieldName
	 * @param dateColumns
	 * @return
	 */
	private static boolean isDateField(final String fieldName, final List<String> dateColumns) {
		// Linear case-insensitive scan, run once for every key of every row.
		for (String dateColumn : dateColumns) {
			if (fieldName.equalsIgnoreCase(dateColumn)) {
				return true;
			}
		}
		return false;
	}
}
