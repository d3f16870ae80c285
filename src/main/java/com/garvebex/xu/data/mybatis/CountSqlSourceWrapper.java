/*
 * Turns any SqlSource into one that counts the rows its statement would return, using the same
 * parameter object. On each call the inner source is bound first, and its SQL is wrapped in a
 * derived table. Its parameter mappings are reused as they are.
 */
package com.garvebex.xu.data.mybatis;

import java.util.Map;

import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.session.Configuration;

/**
 * @Description 统计记录数的语句: counts the rows of the wrapped select with the same parameters
 */
public class CountSqlSourceWrapper implements SqlSource {
    private Configuration configuration;
    private SqlSource sqlSource;

    public CountSqlSourceWrapper(Configuration configuration, SqlSource sqlSource) {
        this.configuration = configuration;
        this.sqlSource = sqlSource;
    }

    @Override
    public BoundSql getBoundSql(Object parameterObject) {
        BoundSql boundSql = sqlSource.getBoundSql(parameterObject);
        // Placeholders keep their order inside the subquery, so the inner mappings still fit. For
        // example, select * from u where id=? becomes select count(*) from (select * from u where
        // id=?) xu_count.
        BoundSql countBoundSql = new BoundSql(configuration, "select count(*) from (" + boundSql.getSql() + ") xu_count",
                boundSql.getParameterMappings(), parameterObject);
        // foreach and bind leave their values here
        for (Map.Entry<String, Object> entry : boundSql.getAdditionalParameters().entrySet()) {
            // Mappings that name foreach items or bind variables look up their values among these
            // copied entries.
            countBoundSql.setAdditionalParameter(entry.getKey(), entry.getValue());
        }
        return countBoundSql;
    }
}
