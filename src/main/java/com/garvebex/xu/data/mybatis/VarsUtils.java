/*
 * Fills "#{name}" placeholders in message templates, such as a statement's errorMessage, with
 * values looked up in one or more objects through MyBatis MetaObject, which reads map keys and
 * bean properties along dotted paths.
 */
package com.garvebex.xu.data.mybatis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.ibatis.reflection.DefaultReflectorFactory;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.springframework.util.StringUtils;

/**
 * @Description 名称及变量工具类
 */
public class VarsUtils {
    /**
     * Matches "#{...}" holding letters, digits and dots; a space or dash inside the braces
     * prevents a match.
     */
    private static Pattern pattern = Pattern.compile("#\\{[a-z0-9A-Z\\.^}]+\\}"); // 变量匹配模式

    /**
     * @param expression
     * @param objects
     * @return
     * @Description 处理表达式
     */
    public static String process(String expression, Object... objects) {
        if (expression == null) {
            return null;
        }

        Matcher matcher = pattern.matcher(expression);
        // Each distinct placeholder is kept once, since replace below swaps all its occurrences
        // together.
        List<String> vars = new ArrayList<String>();

        while (matcher.find()) {
            MatchResult result = matcher.toMatchResult();
            String var = result.group();
            if (!vars.contains(var)) {
                vars.add(var);
            }
        }

        // 依次从参数对象中取变量值进行替换
        String value = null, key = null, result = expression;
        Object v;
        MetaObject mo;
        for (String var : vars) {
            // Strips "#{" and "}", e.g. "#{user.id}" becomes the path "user.id".
            key = var.substring(2, var.length() - 1);

            value = null;
            // Objects are tried in order and the first non-null value wins, so MapperService's
            // rendered input takes precedence over its output map.
            for (Object obj : objects) {
                mo = MetaObject.forObject(obj, new DefaultObjectFactory(), new DefaultObjectWrapperFactory(),
                        new DefaultReflectorFactory());
                v = mo.getValue(key);
                if (v instanceof Collection) {
                    // 集合则以逗号隔开
                    value = StringUtils.collectionToCommaDelimitedString((Collection<?>) v);
                } else {
                    value = v == null ? null : v.toString();
                }

                if (value != null) {
                    break;
                }
            }

            // A placeholder that no object resolves becomes "[]".
            result = result.replace(var, value == null ? "[]" : value);
        }

        return result;
    }
}
