/*
 * Reads the MyBatis Configuration held by a SqlSessionTemplate on behalf of MapperService: it
 * registers generated count statements, finds optional "<select>__PAGING" statements, and turns
 * one mapped statement, or the numbered "<id>-N" statements grouped under a bare id, into
 * MapperServiceStatement records. Each record carries the statement's command type plus the extra
 * attributes errorMessage, returnType, returnName, isOut, check, checkValue and checkValueType as
 * read by MapperLanguageDriver, with defaults filled in. findStatement returns null exactly when
 * the id is not registered and findRelativeStatement exactly when it is, so at most one of them
 * yields a result.
 */
package com.garvebex.xu.data.mybatis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.ResultMap;
import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;
import org.mybatis.spring.SqlSessionTemplate;
import org.springframework.util.StringUtils;

/**
 * @Description MyBatis Mapper工具类
 */
public class MapperUtils {
    /**
     * @param sessionTemplate
     * @param select
     * @return
     * @Description 生成获取总数量的语句
     */
	public static synchronized String buildCountStatement(SqlSessionTemplate sessionTemplate, String select) {
        // Builds "<select>__TOTAL" from the select's SQL once and registers it in the shared
        // Configuration; later calls only return the id. Synchronized, so two first calls don't
        // both register it.
        String countSelect = select + "__TOTAL";

        Configuration configuration = sessionTemplate.getConfiguration();
        if (!configuration.hasStatement(countSelect)) {
            // The select must already be registered, since getMappedStatement rejects unknown ids.
            MappedStatement selectMS = configuration.getMappedStatement(select);
			// The count statement is built on the select's own SQL source, passed through
			// CountSqlSourceWrapper.
			SqlSource sqlSource = new CountSqlSourceWrapper(configuration, selectMS.getSqlSource());

            List<ResultMap> resultMaps = new ArrayList<>();
            ResultMap inlineResultMap // NOSONAR
                    = new ResultMap.Builder(configuration, countSelect + "-Inline", Integer.class, new ArrayList<>(), null).build();
            resultMaps.add(inlineResultMap);
			// Only the id, SQL source, command type and result map are set; no other setting of
			// the select is copied.
			MappedStatement countMS // NOSONAR
                    = new MappedStatement.Builder(configuration, countSelect, sqlSource, selectMS.getSqlCommandType())
                    .resultMaps(resultMaps).build();
            configuration.addMappedStatement(countMS);
        }

        return countSelect;
    }

    /**
     * @param sessionTemplate
     * @param select
     * @return
     * @Description 获取已配置的分页语句，不存在时返回null
     */
	public static String getPagingStatement(SqlSessionTemplate sessionTemplate, String select) {
        // Example: "user.list" looks for "user.list__PAGING" and yields null when it is not
        // registered.
        String pagingSelect = select + "__PAGING";

        Configuration configuration = sessionTemplate.getConfiguration();
        if (configuration.hasStatement(pagingSelect)) {
            return pagingSelect;
        }

        return null;
    }

    /**
     * @param sessionTemplate
     * @param sqlId
     * @return
     * @Description 查找指定ID的Mapper语句
     */
	public static MapperServiceStatement findStatement(SqlSessionTemplate sessionTemplate, String sqlId) {
        Configuration configuration = sessionTemplate.getConfiguration();
        if (!configuration.hasStatement(sqlId)) {
            return null;
        }

        MappedStatement mappedStatement = configuration.getMappedStatement(sqlId);
        String mappedStatementId = mappedStatement.getId();

        // Index 0 marks a standalone statement; id is the id MyBatis reports, statementId the one
        // requested.
        MapperServiceStatement statement = new MapperServiceStatement(mappedStatementId, sqlId,
                mappedStatement.getSqlCommandType(), 0, MapperLanguageDriver.getAttribute(mappedStatement, "errorMessage"),
                MapperLanguageDriver.getAttribute(mappedStatement, "returnType"), MapperLanguageDriver.getAttribute(mappedStatement, "returnName"), "true".equals(MapperLanguageDriver.getAttribute(mappedStatement, "isOut")),
                MapperLanguageDriver.getAttribute(mappedStatement, "check"), MapperLanguageDriver.getAttribute(mappedStatement, "checkValue"), MapperLanguageDriver.getAttribute(mappedStatement, "checkValueType"));
        return statement;
    }

    /**
     * @param sessionTemplate
     * @param sqlId
     * @return
     * @Description 查找相关联的Mapper语句列表
     */
    public static List<MapperServiceStatement> findRelativeStatement(SqlSessionTemplate sessionTemplate, String sqlId) {
        Configuration configuration = sessionTemplate.getConfiguration();
        if (configuration.hasStatement(sqlId)) {
            return null;
        }

        List<MapperServiceStatement> statements = new ArrayList<MapperServiceStatement>();

        Collection<MappedStatement> mappedStatements = configuration.getMappedStatements();
        // The raw iterator plus the instanceof check skip any entry of the collection that is not
        // a MappedStatement.
        Iterator iter = mappedStatements.iterator();
		// Example: sqlId "order.save" gives the pattern "^order.save-\d+"; matches() needs the
		// whole id to fit, so "order.save-2" is taken and "order.save-2a" is not.
		String idRegExp = "^" + sqlId + "-\\d+";
        List<String> filtered = new ArrayList<String>();
        while (iter.hasNext()) {
            Object item = iter.next();
            if (item instanceof MappedStatement) {
                MappedStatement mappedStatement = (MappedStatement) item;
                String mappedStatementId = mappedStatement.getId();
                // filtered makes each id count once even when the collection holds the same
                // statement more than once.
                if (!filtered.contains(mappedStatementId) && mappedStatementId.matches(idRegExp)) {
                    // The digits after "<sqlId>-" become the run order, e.g. "order.save-10" gets
                    // index 10 and runs after "order.save-9", though it sorts before it as text.
                    int index = Integer.parseInt(mappedStatementId.substring((sqlId + "-").length()));
                    MapperServiceStatement statement = new MapperServiceStatement(mappedStatementId, sqlId,
                            mappedStatement.getSqlCommandType(), index, MapperLanguageDriver.getAttribute(mappedStatement, "errorMessage"),
                            MapperLanguageDriver.getAttribute(mappedStatement, "returnType"), MapperLanguageDriver.getAttribute(mappedStatement, "returnName"), "true".equals(MapperLanguageDriver.getAttribute(mappedStatement, "isOut")),
                            MapperLanguageDriver.getAttribute(mappedStatement, "check"), MapperLanguageDriver.getAttribute(mappedStatement, "checkValue"), MapperLanguageDriver.getAttribute(mappedStatement, "checkValueType"));
                    statements.add(statement);
                    filtered.add(mappedStatementId);
                }
            }
        }

        // Sorts by index ascending; equal indexes keep scan order because Collections.sort is
        // stable.
        Collections.sort(statements);
        return statements;
    }

    /**
     * @Description MyBatis Mapper语句（支持单表事务）
     */
    static class MapperServiceStatement implements Comparable<MapperServiceStatement> {
        /**
         * Id of the statement actually run, such as "order.save-2" for a chain step.
         */
        String id;
        String statementId; // 所请求的语句ID
        SqlCommandType type;

        int index; // 语句的排列顺序（单个语句时为0）

        String errorMessage; // 进行异常时的错误消息，取对应语句的错误消息

        String returnType; // 语句返回值类型
        String returnName; // 语句返回值名字（默认取语句ID），执行成功后存入参数列表，指定isOut时还存入输出参数列表

        boolean isOut; // 是否作为输出参数，取对应语句的isOut

        String check; // 进行后置检查的规则
        String checkValue; // 用于检查的值
        String checkValueType; // 用于检查的值的类型

        /**
         * @Description 构造函数
         *
         * @param id
         * @param statementId
         * @param type
         * @param index
         * @param errorMessage
         * @param returnType
         * @param returnName
         * @param isOut
         * @param check
         * @param checkValue
         * @param checkValueType
         */
		public MapperServiceStatement(String id, String statementId, SqlCommandType type, int index, String errorMessage,
				String returnType, String returnName, boolean isOut, String check, String checkValue, String checkValueType) {
			this.id = id;
			this.statementId = statementId;
			this.type = type;

			this.index = index;
			this.errorMessage = errorMessage;

			// A missing returnType means "one", so a select step then runs selectOne.
			this.returnType = StringUtils.isEmpty(returnType) ? "one" : returnType;
			// A missing returnName means the step's own id, e.g. "order.save-1".
			this.returnName = StringUtils.isEmpty(returnName) ? id : returnName;
			this.isOut = isOut;

			this.check = check;
			this.checkValue = checkValue;
			// Write statements always compare as int, whatever checkValueType says, because their
			// result is a row count; other types default to "string".
			this.checkValueType = this.type == SqlCommandType.INSERT || this.type == SqlCommandType.UPDATE
					|| this.type == SqlCommandType.DELETE
							? "int"
							: (StringUtils.isEmpty(checkValueType) ? "string" : checkValueType);
		}

        @Override
        public int compareTo(MapperServiceStatement o) {
            // Orders by index only, which gives the run order of a chain.
            return Integer.compare(index, o.index);
        }

        @Override
        public boolean equals(Object obj) {
            // Equality is by id alone, regardless of index or check settings.
            return this.id.equals(obj == null ? null : ((MapperServiceStatement) obj).id);
        }
    }
}
