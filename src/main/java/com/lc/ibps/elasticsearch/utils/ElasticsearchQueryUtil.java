/*
 * Converts an IBPS QueryFilter into an Elasticsearch SearchRequest, returned together with paging
 * information. transfer lowercases the index and type names, then fills one SearchSourceBuilder
 * with paging, sorting, the where-clause tree, source filtering and a composite terms aggregation,
 * in that order. transSQL walks the FieldLogic tree recursively and turns each query field into a
 * bool clause through one of two operator tables. isNeedKeyword selects the ".keyword"-suffixing
 * table and the matching type-to-suffix map for sort and group fields; for term operators,
 * number-typed fields use the unsuffixed table even in keyword mode.
 */
package com.lc.ibps.elasticsearch.utils;

import com.google.common.collect.ImmutableMap;
import com.lc.ibps.api.base.query.FieldLogic;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.util.Collections;
import com.lc.ibps.base.db.model.DefaultFieldLogic;
import com.lc.ibps.base.db.model.DefaultQueryField;
import com.lc.ibps.base.framework.page.PageResult;
import com.lc.ibps.elasticsearch.model.IbpsSearchRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeAggregationBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.CompositeValuesSourceBuilder;
import org.elasticsearch.search.aggregations.bucket.composite.TermsValuesSourceBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;
import org.springframework.data.util.Pair;

/***
 * 转换为es查询语句
 *
 */
public class ElasticsearchQueryUtil{

    private final static String EMPTY = "";
    private final static String WILDCARD = "*";
    private final static String KEYWORD = ".keyword";

    /**
     * Maps a column type to the suffix added to sort and group field names in keyword mode:
     * text-like types get ".keyword", while date and number types stay on the base field. Types
     * not listed fall back to "" through getOrDefault.
     */
    private static Map<String, String> fieldTypeRules = ImmutableMap.<String, String>builder()
            .put("blob", KEYWORD)
            .put("clob", KEYWORD)
            .put("varchar", KEYWORD)
            .put("date", "")
            .put("datetime", "")
            .put("numeric", "")
            .put("number", "")
            .put("int", "")
            .build()
    ;

    /**
     * Holds the same keys with every suffix empty, so sort and group fields keep their bare names
     * when isNeedKeyword is false.
     */
    private static Map<String, String> fieldTypeRulesEmpty = ImmutableMap.<String, String>builder()
            .put("blob", "")
            .put("clob", "")
            .put("varchar", "")
            .put("date", "")
            .put("datetime", "")
            .put("numeric", "")
            .put("number", "")
            .put("int", "")
            .build()
    ;

    /**
     * Keyword-mode operator table: each entry adds one clause to the given bool builder from a
     * (lowercased field name, value) pair. Exact-match and empty checks target field + ".keyword",
     * while range, wildcard and exists queries use the bare field; negative operators go to
     * mustNot. IN/NOTIN cast the value to List, and range bounds call toString, so a null value
     * throws NullPointerException. Example: LIKE on "name" with "abc" becomes wildcard name:*abc*.
     */
    private static Map<QueryOP, BiConsumer<BoolQueryBuilder, Pair<String, Object>>> rules = ImmutableMap.<QueryOP, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
            .put(QueryOP.IN, (q, p) -> q.must(
                    QueryBuilders.termsQuery(p.getFirst() + KEYWORD, (List<?>) p.getSecond())))
            .put(QueryOP.NOTIN, (q, p) -> q.mustNot(
                    QueryBuilders.termsQuery(p.getFirst() + KEYWORD, (List<?>) p.getSecond())))
            .put(QueryOP.NOT_EQUAL, (q, p) -> q.mustNot(
                    QueryBuilders.termQuery(p.getFirst() + KEYWORD, p.getSecond())))
            .put(QueryOP.EQUAL, (q, p) -> q.must(
                    QueryBuilders.termQuery(p.getFirst() + KEYWORD, p.getSecond())))
            .put(QueryOP.LESS, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString())))
            .put(QueryOP.LESS_EQUAL, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString())))
            .put(QueryOP.GREAT, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString())))
            .put(QueryOP.GREAT_EQUAL, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString())))
            .put(QueryOP.LEFT_LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond())))
            .put(QueryOP.RIGHT_LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), p.getSecond() + WILDCARD)))
            .put(QueryOP.LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond() + WILDCARD)))
            .put(QueryOP.NOTLIKE, (q, p) -> q.mustNot(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond() + WILDCARD)
            ))
            .put(QueryOP.IS_EMPTY, (q, p) -> q.must(
                    QueryBuilders.termQuery(p.getFirst() + KEYWORD, EMPTY)))
            .put(QueryOP.NOTEMPTY, (q, p) -> q.mustNot(
                    QueryBuilders.termQuery(p.getFirst() + KEYWORD, EMPTY)))
            .put(QueryOP.NOTNULL, (q, p) -> q.must(
                    QueryBuilders.existsQuery(p.getFirst())))
            .put(QueryOP.IS_NULL, (q, p) -> q.mustNot(
                    QueryBuilders.existsQuery(p.getFirst())))
            .put(QueryOP.BETWEEN, (q, p) -> {
                // BETWEEN needs a List value; any other type is rejected before the cast.
                if (!(p.getSecond() instanceof List)) {
                    throw new IllegalArgumentException("the value of queryField must be List");
                }
                List<Object> objList = (List<Object>) p.getSecond();
                // The first two elements become inclusive bounds, and any further elements are
                // ignored. A list shorter than two throws IndexOutOfBoundsException. Example: [1,
                // 5] gives gte "1", lte "5".
                q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString()).lte(objList.get(1).toString()));
            })
            .build();


    /**
     * Has the same operators and clause kinds as the keyword table, but exact-match and empty
     * checks hit the bare field. transSQL also uses it for number-typed fields under term
     * operators.
     */
    private static Map<QueryOP, BiConsumer<BoolQueryBuilder, Pair<String, Object>>> rulesEmpty = ImmutableMap.<QueryOP, BiConsumer<BoolQueryBuilder, Pair<String, Object>>>builder()
            .put(QueryOP.IN, (q, p) -> q.must(
                    QueryBuilders.termsQuery(p.getFirst() + EMPTY, (List<?>) p.getSecond())))
            .put(QueryOP.NOTIN, (q, p) -> q.mustNot(
                    QueryBuilders.termsQuery(p.getFirst() + EMPTY, (List<?>) p.getSecond())))
            .put(QueryOP.NOT_EQUAL, (q, p) -> q.mustNot(
                    QueryBuilders.termQuery(p.getFirst() + EMPTY, p.getSecond())))
            .put(QueryOP.EQUAL, (q, p) -> q.must(
                    QueryBuilders.termQuery(p.getFirst() + EMPTY, p.getSecond())))
            .put(QueryOP.LESS, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).lt(p.getSecond().toString())))
            .put(QueryOP.LESS_EQUAL, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).lte(p.getSecond().toString())))
            .put(QueryOP.GREAT, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).gt(p.getSecond().toString())))
            .put(QueryOP.GREAT_EQUAL, (q, p) -> q.must(
                    QueryBuilders.rangeQuery(p.getFirst()).gte(p.getSecond().toString())))
            .put(QueryOP.LEFT_LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond())))
            .put(QueryOP.RIGHT_LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), p.getSecond() + WILDCARD)))
            .put(QueryOP.LIKE, (q, p) -> q.must(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond() + WILDCARD)))
            .put(QueryOP.NOTLIKE, (q, p) -> q.mustNot(
                    QueryBuilders.wildcardQuery(p.getFirst(), WILDCARD + p.getSecond() + WILDCARD)
            ))
            .put(QueryOP.IS_EMPTY, (q, p) -> q.must(
                    QueryBuilders.termQuery(p.getFirst() + EMPTY, EMPTY)))
            .put(QueryOP.NOTEMPTY, (q, p) -> q.mustNot(
                    QueryBuilders.termQuery(p.getFirst() + EMPTY, EMPTY)))
            .put(QueryOP.NOTNULL, (q, p) -> q.must(
                    QueryBuilders.existsQuery(p.getFirst())))
            .put(QueryOP.IS_NULL, (q, p) -> q.mustNot(
                    QueryBuilders.existsQuery(p.getFirst())))
            .put(QueryOP.BETWEEN, (q, p) -> {
                if (!(p.getSecond() instanceof List)) {
                    throw new IllegalArgumentException("the value of queryField must be List");
                }
                List<Object> objList = (List<Object>) p.getSecond();
                // Same bound handling as the keyword table: the first two list elements are taken
                // as inclusive limits.
                q.must(QueryBuilders.rangeQuery(p.getFirst()).gte(objList.get(0).toString()).lte(objList.get(1).toString()));
            })
            .build();

    /**
     * 数字字段没有.keyword子字段，这些比较按原字段查
     */
    private static final List<String> NUMBER_TYPES = Arrays.asList("numeric", "number", "int");
    /**
     * Lists the operators that switch a number-typed field to the unsuffixed table. Range
     * operators already use the bare field. IS_EMPTY and NOTEMPTY are not listed, so in keyword
     * mode they still target ".keyword" on number fields.
     */
    private static final List<QueryOP> TERM_OPS = Arrays.asList(QueryOP.EQUAL, QueryOP.NOT_EQUAL, QueryOP.IN, QueryOP.NOTIN);

    /**
     * Passes no field-type map, so every sort and group field counts as varchar, and transSQL
     * treats no field as numeric.
     */
    public static IbpsSearchRequest transfer(String[] index, String[] type, QueryFilter queryFilter, boolean isNeedKeyword) {
        //转义参数，相当于拼接好sql
        return transfer(index, type, queryFilter, null, isNeedKeyword);
    }

    /**
     * queryFilter and index must be non-null. The returned PageResult is null when the filter
     * carries no page, so callers must allow for that.
     */
    public static IbpsSearchRequest transfer(String[] index, String[] type, QueryFilter queryFilter, Map<String, String> fieldTypeMap, boolean isNeedKeyword) {
        //创建查询索引
        SearchRequest request = new SearchRequest(toLowerCase(index));
        // Sets document types only when a non-empty array is given; otherwise the request is not
        // narrowed by type.
        if (Objects.nonNull(type) && type.length > 0){
            request.types(toLowerCase(type));
        }
        //用于构建查询的searchSource
        SearchSourceBuilder sourceBuilder = SearchSourceBuilder.searchSource();
        //分页
        if (Objects.nonNull(queryFilter.getPage())) {
            // from is the page's start offset and size is the page size, so results are paged on
            // the server side.
            sourceBuilder.from(queryFilter.getPage().getStartIndex());
            sourceBuilder.size(queryFilter.getPage().getPageSize());
        }
        //排序
        if (Collections.isNotEmpty(queryFilter.getFieldSortList())) {
            queryFilter.getFieldSortList().forEach(fieldSort -> {
                // Field names are lowercased here and in transSQL, so fieldTypeMap keys only match
                // when they are lowercase.
                String fieldName = fieldSort.getField().toLowerCase();
                Map<String, String> activeFieldTypeRules = isNeedKeyword ? fieldTypeRules : fieldTypeRulesEmpty;
                // 未提供字段类型时按varchar处理
                String fieldType = Objects.nonNull(fieldTypeMap) ? fieldTypeMap.getOrDefault(fieldName, "varchar") : "varchar";
                // Example: in keyword mode, "Name" with no type entry becomes "name.keyword"; with
                // type "date" it stays "name"; an unknown type adds nothing.
                fieldName = fieldName + activeFieldTypeRules.getOrDefault(fieldType, "");
                // SortOrder.valueOf needs the direction's enum name to match an Elasticsearch
                // SortOrder constant exactly; otherwise it throws IllegalArgumentException.
                sourceBuilder.sort(fieldName, SortOrder.valueOf(fieldSort.getDirection().name()));
            });
        }
        //构建查询条件
        if (Objects.nonNull(queryFilter.getFieldLogic()) && Collections.isNotEmpty(queryFilter.getFieldLogic().getWhereClauses())) {
            // This is the root bool. transSQL adds the whole top-level group to it as a single
            // nested clause, shaped by the top-level relation.
            BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
            //构建查询条件
            transSQL(queryFilter.getFieldLogic(), queryBuilder, queryFilter.getFieldLogic().getFieldRelation(), fieldTypeMap, isNeedKeyword);
            sourceBuilder.query(queryBuilder);
        }
        //字段过滤
         if (Objects.nonNull(queryFilter.getFieldFetchList()) && Collections.isNotEmpty(queryFilter.getFieldFetchList())) {
            // Only the listed fields are returned in _source, and nothing is excluded.
            sourceBuilder.fetchSource(queryFilter.toFieldFetchArray(), null);
         }
         //CompositeAggregationBuilder
        if (Objects.nonNull(queryFilter.getFieldGroupList()) && Collections.isNotEmpty(queryFilter.getFieldGroupList())) {
            // Adds one terms source per group field, in list order, which fixes the order of parts
            // in each composite bucket key.
            List<CompositeValuesSourceBuilder<?>> sources = new ArrayList<>();
            queryFilter.getFieldGroupList().forEach(fieldGroup -> {
                String fieldName = fieldGroup.toLowerCase();
                Map<String, String> activeFieldTypeRules = isNeedKeyword ? fieldTypeRules : fieldTypeRulesEmpty;
                // 未提供字段类型时按varchar处理
                String fieldType = Objects.nonNull(fieldTypeMap) ? fieldTypeMap.getOrDefault(fieldName, "varchar") : "varchar";
                String field = fieldName + activeFieldTypeRules.getOrDefault(fieldType, "");
                // Each source is named with the lowercased field name without a suffix, so bucket
                // keys use plain names. missingBucket(true) keeps documents that lack the field,
                // placing them in a null-key bucket.
                TermsValuesSourceBuilder terms = new TermsValuesSourceBuilder(fieldName).field(field).missingBucket(true);
                sources.add(terms);
            });
            // The page size caps the buckets returned per response; without a page, the
            // Elasticsearch default bucket count applies.
            CompositeAggregationBuilder composite = new CompositeAggregationBuilder("data_buckets", sources);
            if (Objects.nonNull(queryFilter.getPage())) {
                composite.size(queryFilter.getPage().getPageSize());
            }
            sourceBuilder.aggregation(composite);
            // Hit totals are not computed for grouped queries.
            sourceBuilder.trackTotalHits(false);
        }
        request.source(sourceBuilder);
        PageResult pageResult = null;
        if (Objects.nonNull(queryFilter.getPage())) {
            pageResult = new PageResult();
            pageResult.setPage(queryFilter.getPage().getPageNo());
            pageResult.setLimit(queryFilter.getPage().getPageSize());
        }
        return new IbpsSearchRequest(request, pageResult);
    }

    /***
     * 将queryFilter转化链es查询语句
     * @param fieldLogic 查询条件逻辑
     * @param baseQueryBuilder 上层查询
     * @param relation 本组条件之间的关系
     * @param fieldTypeMap 字段类型
     * @param isNeedKeyword 是否追加.keyword后缀
     * @return 上层查询
     */
    private static QueryBuilder transSQL(FieldLogic fieldLogic, BoolQueryBuilder baseQueryBuilder, FieldRelation relation, Map<String, String> fieldTypeMap, boolean isNeedKeyword) {
        // Collects this group's clauses in a fresh bool before attaching it to the parent, so the
        // relation applies to the group as one unit.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        Map<QueryOP, BiConsumer<BoolQueryBuilder, Pair<String, Object>>> activeRules = isNeedKeyword ? rules : rulesEmpty;
        fieldLogic.getWhereClauses().forEach(whereClause -> {
            if (whereClause instanceof DefaultQueryField) {
                DefaultQueryField queryField = (DefaultQueryField) whereClause;
                // Both tables share the same operator keys. Any other operator throws
                // UnsupportedOperationException, which aborts the whole transfer.
                if (activeRules.containsKey(queryField.getCompare())) {
                    String fieldName = queryField.getField().toLowerCase();
                    // Example: with fieldTypeMap {"age":"int"}, EQUAL age 30 in keyword mode
                    // queries "age" instead of "age.keyword". A missing type entry gives null,
                    // which NUMBER_TYPES does not contain.
                    boolean isNumber = Objects.nonNull(fieldTypeMap) && NUMBER_TYPES.contains(fieldTypeMap.get(fieldName)) && TERM_OPS.contains(queryField.getCompare());
                    (isNumber ? rulesEmpty : activeRules).get(queryField.getCompare()).accept(queryBuilder, Pair.of(fieldName, queryField.getRealValue()));
                } else {
                    throw new UnsupportedOperationException("Unsupported operation in es mode");
                }
            }
            // A nested group recurses and is attached to this group's builder as must or mustNot,
            // according to its own relation.
            if (whereClause instanceof DefaultFieldLogic) {
                DefaultFieldLogic subFieldLogic = (DefaultFieldLogic) whereClause;
                transSQL(subFieldLogic, queryBuilder, subFieldLogic.getFieldRelation(), fieldTypeMap, isNeedKeyword);
            }
        });
        // A null relation throws NullPointerException in this switch.
        switch(relation){
            case OR:
                // 只有should的bool至少满足其一
                BoolQueryBuilder orQueryBuilder = QueryBuilders.boolQuery();
                // For OR, each must becomes a should alternative, and each mustNot is wrapped in
                // its own bool mustNot so that the alternative means "not X". Nested groups were
                // added as must, so they become alternatives too. Example: A OR NOT B gives
                // should[A, bool(mustNot B)].
                List<QueryBuilder> musts = queryBuilder.must();
                for (QueryBuilder must : musts) {
                    orQueryBuilder.should(must);
                }
                for (QueryBuilder mustNot : queryBuilder.mustNot()) {
                    orQueryBuilder.should(QueryBuilders.boolQuery().mustNot(mustNot));
                }
                baseQueryBuilder.must(orQueryBuilder);
                break;
            case NOT:
                // For NOT, documents are excluded only when they match all of the group's clauses
                // together.
                baseQueryBuilder.mustNot(queryBuilder);
                break;
            case AND:
                // For AND, the group is nested as one must, so all of its clauses must hold.
                baseQueryBuilder.must(queryBuilder);
                break;
        }
        // The parent builder is returned, but transfer ignores the return value and relies on the
        // mutation.
        return baseQueryBuilder;
    }

    /**
     * Copies the names into a new lowercased array, because Elasticsearch index names must be
     * lowercase. A null array or element throws NullPointerException.
     */
    private static String[] toLowerCase(String[] names){
        String[] result = new String[names.length];
        int len = names.length;
        for(int i = 0; i < len; i++){
            String name = names[i];
            result[i] = name.toLowerCase();
        }
        return result;
    }
}
