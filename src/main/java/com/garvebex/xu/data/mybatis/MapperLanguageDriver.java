package com.garvebex.xu.data.mybatis;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.mapping.SqlSource;
import org.apache.ibatis.parsing.XNode;
import org.apache.ibatis.scripting.xmltags.XMLLanguageDriver;
import org.apache.ibatis.session.Configuration;

/**
 * @Description 默认的脚本语言驱动: records the statement attributes that MapperService reads
 * (errorMessage, returnType, returnName, isOut, check, checkValue, checkValueType) while MyBatis
 * parses each select/insert/update/delete. The mapper declares them in its DOCTYPE's internal
 * subset, e.g. &lt;!ATTLIST insert check CDATA #IMPLIED&gt;.
 */
public class MapperLanguageDriver extends XMLLanguageDriver {
    private static final String[] ATTRIBUTE_NAMES = { "errorMessage", "returnType", "returnName", "isOut", "check",
            "checkValue", "checkValueType" };

    private static final Map<String, Properties> statementAttributes = new ConcurrentHashMap<String, Properties>();

    @Override
    public SqlSource createSqlSource(Configuration configuration, XNode script, Class<?> parameterType) {
        // The node is the statement element; its parent is the mapper that names the namespace.
        if (script.getName().matches("select|insert|update|delete")) {
            Properties attributes = new Properties();
            for (String name : ATTRIBUTE_NAMES) {
                String value = script.getStringAttribute(name);
                if (value != null) {
                    attributes.setProperty(name, value);
                }
            }
            statementAttributes.put(script.getParent().getStringAttribute("namespace") + "." + script.getStringAttribute("id"), attributes);
        }
        return super.createSqlSource(configuration, script, parameterType);
    }

    /**
     * @Description 获取语句的属性，未设置时返回null
     */
    public static String getAttribute(MappedStatement mappedStatement, String name) {
        Properties attributes = statementAttributes.get(mappedStatement.getId());
        return attributes == null ? null : attributes.getProperty(name);
    }
}
