/*
 * Runs MyBatis statements named by the "$statement$" key of an input map. Each query and write
 * method first puts a "context" entry into that same map via renderParameters, then queries
 * (queryOne, or queryList with optional paging) or writes (execute, executeIsolated). A write id
 * is either one mapped INSERT, UPDATE or DELETE, or a bare prefix whose numbered statements
 * "<id>-1", "<id>-2" and so on run in order, each checked by doMapperCheck, with select results
 * fed to later steps. On failure the statement's error message template is filled by VarsUtils,
 * logged, and thrown as MapperExecuteException.
 */
package com.garvebex.xu.data.mybatis;

import com.garvebex.xu.annotation.Track;
import com.garvebex.xu.framework.log.SysLoggerContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.session.RowBounds;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MapperService {
    private static final Logger log = LoggerFactory.getLogger(MapperService.class);

    @Autowired
    private SqlSessionTemplate sessionTemplate;

    /**
     * @Description 查询one
     *
     * @param inParameters
     * @param outParameters
     * @return
     */
    @Track
	public Object queryOne(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        // The statement id comes from the "$statement$" key; outParameters is not read or written
        // here.
        String select = (String) inParameters.get("$statement$");

        // renderParameters returns the same map when it is non-null, so the caller's input map
        // gains the "context" entry.
        Map<String, Object> renderedInParameters = renderParameters(inParameters);
        // MyBatis selectOne returns null for no row and fails when the statement yields more than
        // one row.
        return sessionTemplate.selectOne(select, renderedInParameters);
    }

    /**
     * @Description 查询list
     *
     * @param inParameters
     * @param outParameters
     * @return
     */
    @Track
    public Collection<?> queryList(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        Collection<Object> result = null;
        String select = (String) inParameters.get("$statement$");

        Map<String, Object> renderedInParameters = renderParameters(inParameters);

        // Collects outputs copied into outParameters at the end; without paging it stays empty, so
        // no "$total$" is written.
        Map<String, Object> infos = new HashMap<String, Object>();
        // Paging is on only when "$paging$" holds Boolean true; these casts need Boolean and
        // Integer values in the map.
        boolean paging = (boolean) renderedInParameters.getOrDefault("$paging$", false);
        if (paging) {
            // 基于分页参数
            int pageNo = (int) renderedInParameters.getOrDefault("$pageNo$", 1);
            int pageSize = (int) renderedInParameters.getOrDefault("$pageSize$", 10);
            // The total is counted over the whole result before the page is fetched, using the
            // generated "<select>__TOTAL" statement.
            int total = count(select, renderedInParameters, outParameters);
            infos.put("$total$", total);
            // A registered "<select>__PAGING" statement takes precedence over row bounds.
            String pagingSqlId = MapperUtils.getPagingStatement(sessionTemplate, select);
            if (pagingSqlId == null) {
                // Example: pageNo 3 and pageSize 10 give offset 20, so rows 21 to 30 are returned;
                // RowBounds makes MyBatis skip rows from the result rather than change the SQL.
                int offset = (pageNo - 1) * pageSize;
                RowBounds rowBounds = new RowBounds(offset, pageSize);
                result = sessionTemplate.selectList(select, renderedInParameters, rowBounds);
            } else {
                // 使用已配置的分页语句查询
                result = sessionTemplate.selectList(pagingSqlId, renderedInParameters);
            }
        } else {
            // 全量数据
            result = sessionTemplate.selectList(select, renderedInParameters);
        }

        outParameters.putAll(infos);

        return result;
    }

    /**
     * @Description 执行语句
     *
     * @param inParameters
     * @param outParameters
     * @return
     */
    @Track
	public int execute(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        // Holds the row count of the latest write in a chain; select steps leave it unchanged.
        int code = 0;
        String sqlId = (String) inParameters.get("$statement$");
        Map<String, Object> renderedInParameters = renderParameters(inParameters);
        // A non-null result means sqlId is itself a registered statement, which runs alone and
        // without any check.
        MapperUtils.MapperServiceStatement statement = MapperUtils.findStatement(sessionTemplate, sqlId);
        if (statement != null) {
            try {
                // 配置为执行单个Mapper语句
                switch (statement.type) {
                    case INSERT:
                        return sessionTemplate.insert(statement.id, renderedInParameters);
                    case UPDATE:
                        return sessionTemplate.update(statement.id, renderedInParameters);
                    case DELETE:
                        return sessionTemplate.delete(statement.id, renderedInParameters);
                }
            } catch (Exception e) {
                // The statement's errorMessage template is filled from the rendered input first
                // and the output map second, then logged and thrown with the original exception as
                // cause.
                e.printStackTrace();
                String errorMessage = VarsUtils.process(statement.errorMessage, renderedInParameters, outParameters);
                SysLoggerContext.error(log, getLogMessage(errorMessage, e.getMessage()));
                throw new MapperExecuteException(errorMessage, e);
            }

            // Reached for a single statement of any other type, such as SELECT, which is not run.
            return -1;
        }

        // 此时判断有无相关连的语句执行
        List<MapperUtils.MapperServiceStatement> statements = MapperUtils.findRelativeStatement(sessionTemplate,
                sqlId);
        if (statements != null) {
            for (MapperUtils.MapperServiceStatement st : statements) {
                try {
                    switch (st.type) {
                        case INSERT:
                            // The row count of each write is checked; e.g. check "!0" on an update
                            // that matched no rows throws and stops the chain.
                            code = sessionTemplate.insert(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case UPDATE:
                            code = sessionTemplate.update(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case DELETE:
                            code = sessionTemplate.delete(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case SELECT:
                            Object object = null;
                            // A returnType other than "one" or "list" runs nothing and leaves
                            // object null.
                            if ("one".equals(st.returnType)) {
                                object = sessionTemplate.selectOne(st.id, renderedInParameters);
                            } else if ("list".equals(st.returnType)) {
                                object = sessionTemplate.selectList(st.id, renderedInParameters);
                            }

                            if (object != null) {
                                // Storing the result under returnName lets later steps read it,
                                // e.g. as #{existing} in their SQL or in error messages; isOut
                                // also hands it back to the caller.
                                renderedInParameters.put(st.returnName, object);
                                if (st.isOut) {
                                    outParameters.put(st.returnName, object);
                                }
                            }
                            // A select result is checked even when null, so a "notnull" step fails
                            // when no row is found.
                            doMapperCheck(object, st);
                            break;
                        default:
                            // Any other command type sets -1, which ends the chain just below.
                            code = -1;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = VarsUtils.process(st.errorMessage, renderedInParameters, outParameters);
                    SysLoggerContext.error(log, getLogMessage(errorMessage, e.getMessage()));
                    throw new MapperExecuteException(errorMessage, e);
                }

                // A negative code stops the chain and is returned at once.
                if (code < 0) {
                    return code;
                }
            }
        } else {
            // 状态字未知的事务
            code = -1;
        }

        return code;
    }

    /**
     * @Description 在隔离事务中执行
     *
     * @param inParameters
     * @param outParameters
     * @return
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    @Track
	public int executeIsolated(Map<String, Object> inParameters, Map<String, Object> outParameters) {
        // Same flow as execute, but REQUIRES_NEW makes Spring, when this is called through the
        // bean, suspend any current transaction and run a new one; a thrown
        // MapperExecuteException, being a RuntimeException, rolls back every step, while a
        // returned code, even -1, commits.
        int code = 0;
        String sqlId = (String) inParameters.get("$statement$");
        Map<String, Object> renderedInParameters = renderParameters(inParameters);
        MapperUtils.MapperServiceStatement statement = MapperUtils.findStatement(sessionTemplate, sqlId);
        if (statement != null) {
            try {
                // 配置为执行单个Mapper语句
                switch (statement.type) {
                    case INSERT:
                        return sessionTemplate.insert(statement.id, renderedInParameters);
                    case UPDATE:
                        return sessionTemplate.update(statement.id, renderedInParameters);
                    case DELETE:
                        return sessionTemplate.delete(statement.id, renderedInParameters);
                }
            } catch (Exception e) {
                e.printStackTrace();
                String errorMessage = VarsUtils.process(statement.errorMessage, renderedInParameters, outParameters);
                SysLoggerContext.error(log, getLogMessage(errorMessage, e.getMessage()));
                throw new MapperExecuteException(errorMessage, e);
            }

            return -1;
        }

        // 此时判断有无相关连的语句执行
        List<MapperUtils.MapperServiceStatement> statements = MapperUtils.findRelativeStatement(sessionTemplate,
                sqlId);
        if (statements != null) {
            // All steps share the new transaction, so a failed check in step 2 also discards the
            // write of step 1.
            for (MapperUtils.MapperServiceStatement st : statements) {
                try {
                    switch (st.type) {
                        case INSERT:
                            code = sessionTemplate.insert(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case UPDATE:
                            code = sessionTemplate.update(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case DELETE:
                            code = sessionTemplate.delete(st.id, renderedInParameters);
                            doMapperCheck(code, st);
                            break;
                        case SELECT:
                            Object object = null;
                            if ("one".equals(st.returnType)) {
                                object = sessionTemplate.selectOne(st.id, renderedInParameters);
                            } else if ("list".equals(st.returnType)) {
                                object = sessionTemplate.selectList(st.id, renderedInParameters);
                            }

                            if (object != null) {
                                renderedInParameters.put(st.returnName, object);
                                if (st.isOut) {
                                    outParameters.put(st.returnName, object);
                                }
                            }
                            doMapperCheck(object, st);
                            break;
                        default:
                            code = -1;
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String errorMessage = VarsUtils.process(st.errorMessage, renderedInParameters, outParameters);
                    SysLoggerContext.error(log, getLogMessage(errorMessage, e.getMessage()));
                    throw new MapperExecuteException(errorMessage, e);
                }

                if (code < 0) {
                    return code;
                }
            }
        } else {
            // 状态字未知的事务
            code = -1;
        }

        return code;
    }

    /**
     * @Description 获取查询记录数
     *
     * @param select
     * @param parameters
     * @param outParameters
     * @return
     */
	protected int count(String select, Map<String, Object> parameters, Map<String, Object> outParameters) {
        // Registers "<select>__TOTAL" on first use and reuses it afterwards.
        String countSelect = MapperUtils.buildCountStatement(sessionTemplate, select);

        // When called from queryList the parameters already hold "context", so this call leaves
        // them as they are.
        renderParameters(parameters);
        // The count statement maps its result to Integer, which is what makes this cast hold.
        return (Integer) sessionTemplate.selectOne(countSelect, parameters);
    }

    /**
     * @Description 进行检查
     *
     * @param object
     * @param st
     * @throws MapperExecutionCheckException
     */
    protected void doMapperCheck(Object object, MapperUtils.MapperServiceStatement st) throws MapperExecutionCheckException {
        // Under "notnull" and "null", an empty list counts as null when returnType is "list". "0"
        // and "!0" need an Integer, and "0" lets null pass. "==" and "!=" compare with checkValue
        // as a string, or as an int when checkValueType is "int" (as for every write statement);
        // both require non-null. Unknown or null rules pass.
        if ("notnull".equals(st.check)) {
            if (object == null) {
                throw new MapperExecutionCheckException();
            } else if ("list".equals(st.returnType) && ((List<?>) object).size() == 0) {
                throw new MapperExecutionCheckException();
            }
        } else if ("null".equals(st.check)) {
            if (object != null) {
                if ("list".equals(st.returnType) && ((List<?>) object).size() == 0) {
                    // 空列表视为null
                } else {
                    throw new MapperExecutionCheckException();
                }
            }
        } else if ("0".equals(st.check)) {
            if (object != null) {
                // The cast needs an Integer, as write row counts are; a Long or String result
                // throws ClassCastException, which the caller wraps like a failed check.
                if (((int)object) != 0) {
                    throw new MapperExecutionCheckException();
                }
            }
        } else if ("!0".equals(st.check)) {
            if (object == null) {
                throw new MapperExecutionCheckException();
            } else if (((int)object) == 0) {
                throw new MapperExecutionCheckException();
            }
        } else if ("==".equals(st.check)) {
            if (object == null) {
                throw new MapperExecutionCheckException();
            } else {
                // String mode uses equals, so an Integer 5 never equals checkValue "5".
                if ("string".equals(st.checkValueType)) {
                    if (!object.equals(st.checkValue)) {
                        throw new MapperExecutionCheckException();
                    }
                } else if ("int".equals(st.checkValueType)) {
                    // Example: checkValue "1" passes an update of 1 row and fails one of 0 rows; a
                    // non-numeric checkValue makes parseInt throw.
                    if ((int) object != Integer.parseInt(st.checkValue)) {
                        throw new MapperExecutionCheckException();
                    }
                }
            }
        } else if ("!=".equals(st.check)) {
            if (object == null) {
                throw new MapperExecutionCheckException();
            } else {
                if ("string".equals(st.checkValueType)) {
                    if (object.equals(st.checkValue)) {
                        throw new MapperExecutionCheckException();
                    }
                } else if ("int".equals(st.checkValueType)) {
                    if ((int) object == Integer.parseInt(st.checkValue)) {
                        throw new MapperExecutionCheckException();
                    }
                }
            }
        }
    }

    /**
     * @Description 渲染参数
     *
     * @param parameter
     * @return
     */
    private Map<String, Object> renderParameters(Map<String, Object> parameter) {
        // A null map is replaced by a new one; otherwise the caller's map itself is modified.
        Map<String, Object> result = parameter;
        if (result == null) {
            result = new HashMap<String, Object>();
        }
        // 在参数中注入上下文
        if (!result.containsKey("context")) {
            // An existing "context" entry is kept, so a caller can supply its own; otherwise a new
            // map is built from the context builders.
            result.put("context", MapperContextHelper.getMapperContext());
        }

        return result;
    }

    /**
     * @param errorMessage
     * @param exceptionMessage
     * @return
     * @Description 获取日志消息内容
     */
    private String getLogMessage(String errorMessage, String exceptionMessage) {
        // Example: "Save failed" and "bad\nvalue" give "xu-error=Save failed:bad<br/>value"; a
        // "\r\n" pair becomes two <br/>, and a null part is left out with its colon.
        return "xu-error=" + (errorMessage == null ? "" : errorMessage + ":")
                + (exceptionMessage == null ? "" : exceptionMessage.replaceAll("\\r|\\n", "<br/>"));
    }

    /**
     * @return the sessionTemplate
     */
    public SqlSessionTemplate getSessionTemplate() {
        return sessionTemplate;
    }

    /**
     * @param sessionTemplate the sessionTemplate to set
     */
    public void setSessionTemplate(SqlSessionTemplate sessionTemplate) {
        this.sessionTemplate = sessionTemplate;
    }

}
